/*
 * Declares one lazily built DrawableResource for each drawable XML file in a shared
 * composeResources folder, exposed as extension properties on Res.drawable, plus a function that
 * registers all of them in a caller-supplied map by bare name. Each property builds its resource
 * on first read. The resource gets the id "drawable:<name>" and a single ResourceItem with no
 * qualifiers, whose path is MD followed by "drawable/" and the file name. The registration
 * function reads every property, so calling it builds any resource not yet built. The caller
 * creates and owns the map.
 */
package telrerex.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/telrerex.composeapp.generated.resources/"

/**
 * Each property opts in to InternalResourceApi because DrawableResource and ResourceItem are
 * constructed directly here. The lazy delegate runs its block once on first read and returns the
 * same DrawableResource to every later reader. Kotlin's default lazy mode is synchronized, so
 * concurrent first reads still produce one instance.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_0: DrawableResource by lazy {
      // The id repeats the property name after "drawable:". The set holds exactly one
      // ResourceItem, and its empty qualifier set makes it the only, unqualified variant. The two
      // -1 arguments are passed as offset and size, and they are the same for every item in this
      // file.
      DrawableResource(
    "drawable:avatar_user_0",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_0.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_1: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_1",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_1.xml", -1, -1),
    )
)
    }

/**
 * Properties follow the string order of their names, not numeric order, so avatar_user_10 through
 * avatar_user_19 sit between avatar_user_1 and avatar_user_2. Each avatar keeps its property name,
 * id and file name in step: here all three end in _10.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_10: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_10",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_10.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_11: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_11",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_11.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_12: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_12",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_12.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_13: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_13",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_13.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_14: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_14",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_14.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_15: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_15",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_15.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_16: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_16",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_16.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_17: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_17",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_17.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_18: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_18",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_18.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_19: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_19",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_19.xml", -1, -1),
    )
)
    }

/**
 * avatar_user_2 appears only after the whole 10 to 19 block, for the same string-ordering reason.
 * The numbering runs from 0 through 39 with no gaps, forty avatars in all.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_2: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_2",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_2.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_20: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_20",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_20.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_21: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_21",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_21.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_22: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_22",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_22.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_23: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_23",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_23.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_24: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_24",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_24.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_25: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_25",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_25.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_26: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_26",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_26.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_27: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_27",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_27.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_28: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_28",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_28.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_29: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_29",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_29.xml", -1, -1),
    )
)
    }

/**
 * Same pattern again: id "drawable:avatar_user_3" and path MD + "drawable/avatar_user_3.xml",
 * placed after avatar_user_29 by string order.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_3: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_3",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_3.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_30: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_30",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_30.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_31: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_31",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_31.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_32: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_32",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_32.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_33: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_33",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_33.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_34: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_34",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_34.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_35: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_35",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_35.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_36: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_36",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_36.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_37: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_37",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_37.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_38: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_38",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_38.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_39: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_39",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_39.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_4: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_4",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_4.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_5: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_5",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_5.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_6: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_6",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_6.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_7: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_7",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_7.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_8: DrawableResource by lazy {
      DrawableResource(
    "drawable:avatar_user_8",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_8.xml", -1, -1),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.avatar_user_9: DrawableResource by lazy {
      // This is the last avatar in string order even though 9 is a single digit. It is built like
      // every other avatar: one unqualified item, with id and file name both taken from the name
      // avatar_user_9.
      DrawableResource(
    "drawable:avatar_user_9",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/avatar_user_9.xml", -1, -1),
    )
)
    }

/**
 * Unlike the avatars, the property name and id use an underscore, while the file path keeps a
 * hyphen (compose-multiplatform.xml). The file name and the name can therefore change
 * independently. The id and the map key in _collectCommonMainDrawable0Resources follow the
 * underscore name, not the file.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
    }

/**
 * Fills the given map with 41 entries: the 40 avatars and compose_multiplatform. Each is keyed by
 * its name without the "drawable:" prefix that the resource's own id carries. Reading each
 * property forces its lazy block, so after one call all 41 resources are built and cached. The map
 * is not cleared first: put overwrites keys already present, and any other keys stay as they were.
 * The function itself carries InternalResourceApi, so callers must opt in as well.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are listed in the same string order as the properties. This order is visible only in maps
  // that keep insertion order. Each key is put exactly once, so no entry written here replaces
  // another.
  map.put("avatar_user_0", Res.drawable.avatar_user_0)
  map.put("avatar_user_1", Res.drawable.avatar_user_1)
  map.put("avatar_user_10", Res.drawable.avatar_user_10)
  map.put("avatar_user_11", Res.drawable.avatar_user_11)
  map.put("avatar_user_12", Res.drawable.avatar_user_12)
  map.put("avatar_user_13", Res.drawable.avatar_user_13)
  map.put("avatar_user_14", Res.drawable.avatar_user_14)
  map.put("avatar_user_15", Res.drawable.avatar_user_15)
  map.put("avatar_user_16", Res.drawable.avatar_user_16)
  map.put("avatar_user_17", Res.drawable.avatar_user_17)
  map.put("avatar_user_18", Res.drawable.avatar_user_18)
  map.put("avatar_user_19", Res.drawable.avatar_user_19)
  // For example, this call stores the key "avatar_user_2" mapped to the resource whose id is
  // "drawable:avatar_user_2" and whose path ends in drawable/avatar_user_2.xml.
  map.put("avatar_user_2", Res.drawable.avatar_user_2)
  map.put("avatar_user_20", Res.drawable.avatar_user_20)
  map.put("avatar_user_21", Res.drawable.avatar_user_21)
  map.put("avatar_user_22", Res.drawable.avatar_user_22)
  map.put("avatar_user_23", Res.drawable.avatar_user_23)
  map.put("avatar_user_24", Res.drawable.avatar_user_24)
  map.put("avatar_user_25", Res.drawable.avatar_user_25)
  map.put("avatar_user_26", Res.drawable.avatar_user_26)
  map.put("avatar_user_27", Res.drawable.avatar_user_27)
  map.put("avatar_user_28", Res.drawable.avatar_user_28)
  map.put("avatar_user_29", Res.drawable.avatar_user_29)
  map.put("avatar_user_3", Res.drawable.avatar_user_3)
  map.put("avatar_user_30", Res.drawable.avatar_user_30)
  map.put("avatar_user_31", Res.drawable.avatar_user_31)
  map.put("avatar_user_32", Res.drawable.avatar_user_32)
  map.put("avatar_user_33", Res.drawable.avatar_user_33)
  map.put("avatar_user_34", Res.drawable.avatar_user_34)
  map.put("avatar_user_35", Res.drawable.avatar_user_35)
  map.put("avatar_user_36", Res.drawable.avatar_user_36)
  map.put("avatar_user_37", Res.drawable.avatar_user_37)
  map.put("avatar_user_38", Res.drawable.avatar_user_38)
  map.put("avatar_user_39", Res.drawable.avatar_user_39)
  map.put("avatar_user_4", Res.drawable.avatar_user_4)
  map.put("avatar_user_5", Res.drawable.avatar_user_5)
  map.put("avatar_user_6", Res.drawable.avatar_user_6)
  map.put("avatar_user_7", Res.drawable.avatar_user_7)
  map.put("avatar_user_8", Res.drawable.avatar_user_8)
  map.put("avatar_user_9", Res.drawable.avatar_user_9)
  // The last entry pairs the underscore key with the hyphenated file path, so a lookup by
  // "compose-multiplatform" finds nothing in this map.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
