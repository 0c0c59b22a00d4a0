/*
 * Stores evaluations and their section data in Paper's key-value book. A list of millisecond
 * timestamps under PAPER_EVAL_INDEX_LIST names every evaluation, each EvalInfo lives under
 * PAPER_EVAL_INFO formatted with its timestamp, and section data and groups live under keys built
 * by getCommonKey from the section key and that timestamp. Reads and writes catch exceptions: a
 * failed read returns the caller's default and a failed write is only logged.
 */
package gt.com.softlogic.cengiriegos.global

import android.location.Location

import gt.com.softlogic.cengiriegos.models.AuthModel
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.EvalInfo
import gt.com.softlogic.cengiriegos.structures.GroupInfo
import gt.com.softlogic.cengiriegos.structures.SystemInfo

import io.paperdb.Paper

import java.util.Locale

const val PAPER_AUTH = "PAPER_AUTH"
const val PAPER_MY_LOCATION = "PAPER_MY_LOCATION"


const val PAPER_EVAL_INDEX_LIST = "PAPER_EVAL_INDEX_LIST"
const val PAPER_EVAL_INFO = "PAPER_EVAL_INFO_%d"


const val PAPER_CATALOG = "PAPER_CATALOG"

/**
 * Example: gp true, key "system", index 42 gives "Group_system_42"; Locale.ENGLISH keeps the
 * digits ASCII whatever the device locale.
 */
private fun getCommonKey(gp: Boolean, key: String = gCurKey, index: Long = gCurIndex): String {
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%d",
        if (gp) "Group" else "Data",
        key,
        index
    )
}

fun paperWrite(key: String, value: Any) {
    try {
        Paper.book().write(key, value)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun <T> paperRead(key: String, defaultValue: T): T {
    return try {
        // A stored null also falls back to the default.
        Paper.book().read(key, defaultValue) ?: defaultValue
    } catch (e: Exception) {
        e.printStackTrace()
        defaultValue
    }
}

//Token
fun getToken(): String {
    val authModel = paperRead<AuthModel>(PAPER_AUTH, AuthModel())
    return authModel.access_token
}

//DataModel
fun addEvalInfo(systemInfo: SystemInfo, location: Location?): EvalInfo {
    // The creation time in milliseconds becomes the evaluation's index and the suffix of every key
    // tied to it.
    val now: Long = System.currentTimeMillis()

    // The index list is read, extended and written back whole.
    val indexList: MutableList<Long> = paperRead(PAPER_EVAL_INDEX_LIST, mutableListOf())
    indexList.add(now)

    val evalInfo = EvalInfo().apply {
        index = now
        id = systemInfo.id
        type = systemInfo.type
        name = systemInfo.name
        initial_date = getCurrentDateTime()
        location?.let {
            lat = location.latitude
            lng = location.longitude
        }
    }

    paperWrite(PAPER_EVAL_INDEX_LIST, indexList)
    paperWrite(String.format(PAPER_EVAL_INFO, now), evalInfo)

    return evalInfo
}

fun deleteEvalInfo(index: Long) {
    val indexList: MutableList<Long> = paperRead(PAPER_EVAL_INDEX_LIST, mutableListOf())
    // Removes the first entry equal to this value; an absent index leaves the list unchanged.
    indexList.remove(index)

    paperWrite(PAPER_EVAL_INDEX_LIST, indexList)
    Paper.book().delete(String.format(PAPER_EVAL_INFO, index))
}

fun deleteAllEval() {

    val indexList: MutableList<Long> = paperRead(PAPER_EVAL_INDEX_LIST, mutableListOf())
    for (index in indexList) {
        Paper.book().delete(String.format(PAPER_EVAL_INFO, index))
    }

    // Each evaluation is deleted first, then the index list itself.
    Paper.book().delete(PAPER_EVAL_INDEX_LIST)
}

fun getEvalInfo(index: Long = gCurIndex): EvalInfo? {
    // The default is null, so a missing evaluation returns null instead of an empty one.
    return paperRead<EvalInfo?>(String.format(PAPER_EVAL_INFO, index), null)
}

fun getEvalList(): ArrayList<EvalInfo> {
    val list = arrayListOf<EvalInfo>()

    val indexList: MutableList<Long> = paperRead(PAPER_EVAL_INDEX_LIST, mutableListOf())
    // Indexes whose evaluation record is gone are skipped, so the result can be shorter than the
    // index list.
    for (index in indexList) {
        val evalInfo = getEvalInfo(index)
        if (evalInfo != null)
            list.add(evalInfo)
    }

    return list
}

fun setDataList(list: ArrayList<DataInfo>, key: String = gCurKey) {
    paperWrite(getCommonKey(false, key), list)

    // The general section also carries the evaluation's initial date
    if (key == KEY_GENERAL) {
        // Uses gCurIndex, the same index the data list above was written under.
        val evalInfo = getEvalInfo()
        evalInfo?.let {
            for (info in list) {
                // Only the first "initial_date" entry is copied; with none, the evaluation is
                // rewritten unchanged.
                if (info.key == "initial_date") {
                    evalInfo.initial_date = info.value
                    break
                }
            }
            paperWrite(String.format(PAPER_EVAL_INFO, gCurIndex), evalInfo)
        }
    }
}

fun getDataList(key: String = gCurKey, index: Long = gCurIndex): ArrayList<DataInfo> {
    // A missing entry yields an empty list.
    return paperRead(getCommonKey(false, key, index), arrayListOf())
}

//GroupModel
fun setGroupList(list: ArrayList<GroupInfo>, key: String = gCurKey) {
    paperWrite(getCommonKey(true, key), list)
}

fun getGroupList(key: String = gCurKey, index: Long = gCurIndex): ArrayList<GroupInfo> {
    return paperRead(getCommonKey(true, key, index), arrayListOf())
}
