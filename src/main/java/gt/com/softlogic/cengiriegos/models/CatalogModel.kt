/*
 * Extends BaseModel, so error and message travel alongside six ChoiceInfo lists.
 */
package gt.com.softlogic.cengiriegos.models

import gt.com.softlogic.cengiriegos.structures.ChoiceInfo

class CatalogModel : BaseModel() {
    /**
     * Each list starts as an empty ArrayList rather than null, so callers can iterate without
     * checks.
     */
    var textures: ArrayList<ChoiceInfo> = arrayListOf()
    var brands: ArrayList<ChoiceInfo> = arrayListOf()
    var types: ArrayList<ChoiceInfo> = arrayListOf()
    var materials: ArrayList<ChoiceInfo> = arrayListOf()
    var frames: ArrayList<ChoiceInfo> = arrayListOf()
    var quadrants: ArrayList<ChoiceInfo> = arrayListOf()
}
