/*
 * Declaration order sets the menu's order. Each constant's name is also MainActivity's saved page
 * key, so renaming a constant changes that key.
 */
package com.lannevio.naturesmusic.data

import com.lannevio.naturesmusic.R

/** Sound categories in the main menu's order, each with its title and background photo. */
enum class SoundCategory(val titleRes: Int, val imageRes: Int) {
    OCEAN(R.string.category_ocean, R.drawable.category_ocean),
    LAKE(R.string.category_lake, R.drawable.category_lake),
    RIVER(R.string.category_river, R.drawable.category_river),
    STORM(R.string.category_storm, R.drawable.category_storm),
    CITY(R.string.category_city, R.drawable.category_city),
    EXTRA(R.string.category_extra, R.drawable.category_extra),
}
