/*
 * Groups DataInfo entries under a key and label, and the group starts expanded.
 */
package gt.com.softlogic.cengiriegos.structures

class GroupInfo(var key: String, var label: String, var dataList: ArrayList<DataInfo> = arrayListOf(), var isExpanded: Boolean = true)
