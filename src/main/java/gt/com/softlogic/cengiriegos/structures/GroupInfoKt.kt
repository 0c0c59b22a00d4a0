/*
 * The JvmName annotation fixes the facade class name, so Java reads this constant as
 * GroupInfoKt.CHECK_BOX.
 */
@file:JvmName("GroupInfoKt")

package gt.com.softlogic.cengiriegos.structures

const val CHECK_BOX = "CHECK_BOX"
