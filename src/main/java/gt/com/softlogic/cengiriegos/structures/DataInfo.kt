/*
 * Describes one typed, keyed, labelled entry whose visible value can differ from its stored value.
 */
package gt.com.softlogic.cengiriegos.structures

/**
 * The visibleValue default copies value only at construction, so later changes to value leave
 * visibleValue unchanged.
 */
class DataInfo(var type: Int, var key: String, var label: String, var value: String = "", var visibleValue: String = value) {

}
