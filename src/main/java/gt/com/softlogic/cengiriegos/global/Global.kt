/*
 * Holds the app-wide mutable state and the constants shared across screens: permission and picker
 * request codes, evaluation types, intent extras, input and popup types, section keys and message
 * types. The storage helpers default their key and index to gCurKey and gCurIndex, so these
 * globals decide which stored records those helpers read and write.
 */
package gt.com.softlogic.cengiriegos.global

import gt.com.softlogic.cengiriegos.models.CatalogModel
import gt.com.softlogic.cengiriegos.structures.EvalInfo

//region Properties

var gCatalog: CatalogModel = CatalogModel()
var gEvalInfo: EvalInfo = EvalInfo()

/**
 * Index of the evaluation in use; getEvalInfo, getDataList, getGroupList and setDataList fall back
 * to it when no index is passed, so it must point at the right evaluation before those calls.
 */
var gCurIndex: Long = 0L

/**
 * Section key that the data and group helpers fall back to; it becomes the middle part of storage
 * keys such as "Data_pump_42".
 */
var gCurKey: String = ""

//endregion

//region Constants

//Ask permission
const val REQUEST_LOCATION_PERMISSION = 1001
const val REQUEST_STORAGE_PERMISSION = 1002

const val REQUEST_FROM_IMAGE_PICKER = 2001

const val API_URL = "https://portal.cengicana.org"

const val EVAL_ASPERSION = "Aspersion"
const val EVAL_PIVOT = "Pivote"

const val YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm"

//region Extras

const val EXTRA_INDEX = "EXTRA_INDEX"
const val EXTRA_PROGRAM = "EXTRA_PROGRAM"

const val EXTRA_KEY = "EXTRA_KEY"
/**
 * parseJsonObject(Intent) reads its JSON from this extra.
 */
const val EXTRA_JSON = "EXTRA_JSON"

//endregion

//region Input types

const val TYPE_INPUT = 1
const val TYPE_POPUP = 2
const val TYPE_DATE = 3
const val TYPE_DISABLED = 4

const val INPUT_TEXT = 101
const val INPUT_TEXT_CAPS = 102
const val INPUT_NUMBER = 103

const val POPUP_TEXTURES = 201
const val POPUP_BRANDS = 202
const val POPUP_TYPES = 203
const val POPUP_MATERIALS = 204
const val POPUP_FRAMES = 205
const val POPUP_QUADRANTS = 206

//endregion

//region Keys

const val KEY_PRESSURE_AND_FLOW = "pressure_and_flow"
const val KEY_PRESSURE_AND_FLOW_PIVOT = "pressure_and_flow_pivot"

const val KEY_VOLUME = "volume"
const val KEY_VOLUME_PIVOT = "volume_pivot"

const val KEY_LINEAR_SPEED = "linear_speed"
const val KEY_PERCENTAGE_SPEED = "percentage_speed"

const val KEY_RAIN_GAUGES = "rain_gauges"
const val KEY_RAIN_GAUGES_PIVOT = "rain_gauges_pivot"
const val KEY_METEOROLOGICAL = "meteorological"

const val KEY_SYSTEM = "system"
const val KEY_SYSTEM_PIVOT = "system_pivot"

const val KEY_PUMP = "pump"

const val KEY_GROUND_CHARS = "ground_characteristics"
const val KEY_GROUND_PROGRAM = "ground_program"

/**
 * Saving the data list of this section also copies its "initial_date" entry into the stored
 * evaluation.
 */
const val KEY_GENERAL = "general"
const val KEY_EVAPORATION = "evaporation"

//endregion

//region Message types

const val MESSAGE_ERROR = "Error"
const val MESSAGE_INFO = "Info"
const val MESSAGE_SUCCESS = "Success"

//endregion

//endregion
