/*
 * Defines an evaluation's data-entry pages by key. getPageTypeInfo maps a page key to a title and
 * an Intent for the activity that shows it, generateDataList builds that page's empty fields, and
 * generateGroupList wraps those fields into groups for the pages that use groups. validateData
 * reads the stored entries of one evaluation through getDataList, getGroupList and paperRead, and
 * returns one message for each incomplete page, keyed by the same page keys. Many keys come in
 * pivot and non-pivot pairs, such as "system" and "system_pivot", and the evaluation type decides
 * which set is checked. Default arguments fall back to gCurKey, gEvalInfo.type and gCurIndex.
 */
package gt.com.softlogic.cengiriegos.global

import android.content.Context
import android.content.Intent
import gt.com.softlogic.cengiriegos.activities.CommonExpandableListViewActivity
import gt.com.softlogic.cengiriegos.activities.CommonRecyclerViewActivity
import gt.com.softlogic.cengiriegos.activities.SREditVolumeActivity
import gt.com.softlogic.cengiriegos.structures.DataInfo
import gt.com.softlogic.cengiriegos.structures.GroupInfo
import gt.com.softlogic.cengiriegos.structures.PageTypeInfo

/**
 * Returns the page title and an Intent for the activity that shows that key. Every page that
 * validateData checks with getGroupList opens CommonExpandableListViewActivity, and every page it
 * checks with getDataList opens CommonRecyclerViewActivity. Only "volume" opens
 * SREditVolumeActivity. Any key not listed gives null, so callers must handle a missing page.
 */
fun Context.getPageTypeInfo( key : String = gCurKey) : PageTypeInfo?{
    when (key) {
        "meteorological" -> {
            return PageTypeInfo("Datos meteorológicos", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "rain_gauges" -> {
            return PageTypeInfo("Pluviómetros", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "volume_pivot" -> {
            return PageTypeInfo("Volúmen recogido por pluviómetros", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "evaporation" -> {
            return PageTypeInfo("Pérdidas por evaporación", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "system" -> {
            return PageTypeInfo("Caracterización del sistema", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "pressure_and_flow" -> {
            return PageTypeInfo("Presión y caudal", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "volume" -> {
            // Has the same title as "volume_pivot", but this non-pivot page opens its own editor
            // activity, and validateData checks it through paperRead instead of a group list.
            return PageTypeInfo("Volúmen recogido por pluviómetros", Intent(this, SREditVolumeActivity::class.java))
        }
        "ground_program" -> {
            return PageTypeInfo("Programación del riego", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "system_pivot" -> {
            return PageTypeInfo("Caracterización del sistema", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "general" -> {
            return PageTypeInfo("Datos Generales", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "pump" -> {
            return PageTypeInfo("Características de la bomba", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "rain_gauges_pivot" -> {
            return PageTypeInfo("Pluviómetros", Intent(this, CommonRecyclerViewActivity::class.java))
        }
        "percentage_speed" -> {
            return PageTypeInfo("Velocidad porcentual", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "linear_speed" -> {
            return PageTypeInfo("Velocidad lineal", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "pressure_and_flow_pivot" -> {
            return PageTypeInfo("Presión y caudal", Intent(this, CommonExpandableListViewActivity::class.java))
        }
        "ground_characteristics" -> {
            return PageTypeInfo("Características del suelo", Intent(this, CommonExpandableListViewActivity::class.java))
        }
    }
    return null
}

/**
 * Collects one message for each incomplete page of the evaluation at index, keyed by page key, so
 * an empty map means every checked page passed. The checks for "general", "ground_program",
 * "ground_characteristics", "pump" and "evaporation" run for every type, and the rest depend on
 * type. "meteorological" is never checked.
 */
fun validateData(type : String = gEvalInfo.type, index : Long = gCurIndex) : HashMap<String, String> {
    val errors = HashMap<String, String>()
    var final_date: String = ""
    // Takes the first "final_date" entry. If there is no such entry the value stays empty, so it
    // fails the same way as an unfilled date.
    for (data: DataInfo in getDataList("general", index)) {
        if (data.key == "final_date") {
            final_date = data.value;
            break
        }
    }

    if (final_date.length == 0) {
        errors["general"] = "Todas las fechas finales son requeridas.";
    }


    var net_irrigation: String = ""
    // An empty value, or one that is not above 0, fails.
    for (data: DataInfo in getDataList("ground_program", index)) {
        if (data.key == "net_irrigation") {
            net_irrigation = data.value;
            break
        }
    }

    // Example: "2.5" parses to 2.5 and passes, while "abc" parses to null, falls back to 0f and is
    // flagged just like "0".
    if ((net_irrigation.toFloatOrNull() ?: 0f) <= 0f) {
        errors["ground_program"] = "La lámina neta requerida debe ser mayor que 0.";
    }

    // Group pages are checked with getGroupList and list pages with getDataList. Only emptiness is
    // tested here, not the field values.
    if (getGroupList("ground_characteristics", index).isEmpty()) {
        errors["ground_characteristics"] = "Características del suelo son requeridas.";
    }

    if (getDataList("pump", index).isEmpty()) {
        errors["pump"] = "Características de la bomba son requeridas.";
    }

    if (getGroupList("evaporation", index).isEmpty()) {
        errors["evaporation"] = "Pérdidas por evaporación son requeridas.";
    }

    // The type must equal "Pivote" exactly. Any other value, including a different letter case,
    // takes the non-pivot checks in the else branch.
    if (type == "Pivote"){
        if (getGroupList("system_pivot", index).isEmpty()) {
            errors["system_pivot"] = "Todas las caracterizaciones del sistema son requeridas.";
        }
        if (getDataList("rain_gauges_pivot", index).isEmpty()) {
            errors["rain_gauges_pivot"] = "Pluviómetros son requeridas.";
        }
        if (getGroupList("linear_speed", index).isEmpty()) {
            errors["linear_speed"] = "Velocidad lineal son requeridas.";
        }
        if (getGroupList("percentage_speed", index).isEmpty()) {
            errors["percentage_speed"] = "Velocidad porcentual son requeridas.";
        }
        if (getGroupList("pressure_and_flow_pivot", index).isEmpty()) {
            errors["pressure_and_flow_pivot"] = "Presión y caudal son requeridas.";
        }
        if (getGroupList("volume_pivot", index).isEmpty()) {
            errors["volume_pivot"] = "Volúmen recogido por pluviómetros son requeridas.";
        }
    } else {
        if (getDataList("system", index).isEmpty()) {
            errors["system"] = "Todas las caracterizaciones del sistema son requeridas.";
        }
        if (getDataList("rain_gauges",index).isEmpty()) {
            errors["rain_gauges"] = "Pluviómetros son requeridas.";
        }
        if (getGroupList("pressure_and_flow",index).isEmpty()) {
            errors["pressure_and_flow"] = "Presión y caudal son requeridas son requeridas.";
        }
        // Only tests whether the evaluation's "volume" entry was stored, not what it holds.
        if (paperRead<HashMap<String, String>?>("volume_$index", null) == null) {
            // The stored key joins the page name and the index, so index 7 reads "volume_7" and
            // each evaluation's volume entry is looked up separately.
            errors["volume"] = "Volúmen recogido por pluviómetros son requeridas.";
        }
    }

    return errors;
}

/**
 * Builds the default groups for a group page. A single-group key gets one group with id "1"
 * holding generateDataList(key), and an unknown key gives an empty list. Each call builds new
 * lists, so filling in one result leaves the results of other calls untouched.
 */
fun generateGroupList(key: String): ArrayList<GroupInfo> {
    val item_list = ArrayList<GroupInfo>()
    var item: GroupInfo
    val data_list = generateDataList(key)

    when (key) {
        "meteorological" -> {
            item_list.add(GroupInfo("1", "Lecturas 1", data_list))
        }
        "volume_pivot" -> {
            item_list.add(GroupInfo("1", "Volúmen recogido por pluviómetros 1", data_list))
        }
        "evaporation" -> {
            item_list.add(GroupInfo("1", "Pérdidas por evaporación 1", data_list))
        }
        "pressure_and_flow" -> {
            var i = 1
            do {
                // Makes two sprinkler groups, section_1 and section_2. Passing i makes the field
                // keys end in _1 or _2 (for example "initial_pressure_2"), so the two groups'
                // values don't collide.
                item = GroupInfo("section_$i", if (i == 2) "Aspersor No. 2 (opcional)" else "Aspersor No. 1", generateDataList(key, i))
                item_list.add(item)
                i++
            } while (i <= 2)
        }
        "system_pivot" -> {
            // Gives three groups in this order: "system" with 7 fields, "CHECK_BOX" with 5 fields
            // and false as its fourth argument, then "1" with the four fields from
            // generateDataList("system_pivot").
            var data_list_2 = ArrayList<DataInfo>()

            data_list_2.add(DataInfo(INPUT_NUMBER, "length", "Largo del sistema (m)"))
            data_list_2.add(DataInfo(POPUP_BRANDS, "brand", "Marca"))
            data_list_2.add(DataInfo(INPUT_TEXT_CAPS, "model", "Modelo"))
            data_list_2.add(DataInfo(POPUP_TYPES, "type", "Tipo funcionamiento"))
            data_list_2.add(DataInfo(POPUP_MATERIALS, "material", "Material"))
            data_list_2.add(DataInfo(INPUT_NUMBER, "pressure", "Presión operación (PSI)"))
            data_list_2.add(DataInfo(INPUT_NUMBER, "height", "Altura de aspersores (m)"))

            item_list.add(GroupInfo("system", "Caracterización del sistema", data_list_2))
            // A new list is needed here; otherwise the second group would share the first group's
            // list and the next adds would extend both.
            data_list_2 = ArrayList<DataInfo>()


            data_list_2.add(DataInfo(POPUP_BRANDS, "brand", "Marca"))
            data_list_2.add(DataInfo(INPUT_TEXT_CAPS, "model", "Modelo"))
            data_list_2.add(DataInfo(INPUT_NUMBER, "nozzle_diameter", "Diámetro boquilla (mm)"))
            data_list_2.add(DataInfo(INPUT_NUMBER, "pressure", "Presión (PSI)"))
            data_list_2.add(DataInfo(INPUT_NUMBER, "range", "Alcance (m)"))

            item_list.add(GroupInfo("CHECK_BOX", "Características del cañón", data_list_2, false))

            item_list.add(GroupInfo("1", "Tramos 1", data_list))
        }
        "percentage_speed" -> {
            item_list.add(GroupInfo("1", "Velocidad porcentual 1", data_list))
        }
        "linear_speed" -> {
            item_list.add(GroupInfo("1", "Velocidad lineal 1", data_list))
        }
        "pressure_and_flow_pivot" -> {
            // Builds 12 groups. For each x in 1..3 it adds a pressure group (section_1, section_2,
            // then final_section titled "Tramo final"), followed by three flow groups f1, f2 and
            // f3. The f ids repeat in every section, so only their position in item_list tells the
            // sections apart.
            var x = 1
            var data_list_2 = ArrayList<DataInfo>()
            do {
                data_list_2.add(DataInfo(INPUT_NUMBER, "initial_pressure", "Presión inicial (PSI)"))
                data_list_2.add(DataInfo(INPUT_NUMBER, "final_pressure", "Presión final (PSI)"))
                item = GroupInfo(if (x == 3) "final_section" else "section_$x", if (x == 3) "Tramo final" else "Tramo $x/3", data_list_2)
                item_list.add(item)
                // The list is reset after each add, so each pressure group owns its own two
                // fields.
                data_list_2 = ArrayList<DataInfo>()

                var y = 1
                do {
                    // Each flow group gets its own new list of volume and time fields from
                    // generateDataList.
                    item = GroupInfo("f$y", "Caudal $y", generateDataList(key), false)
                    item_list.add(item)
                    y++
                } while (y <= 3)
                x++

            } while (x <= 3)
        }
        "ground_characteristics" -> {
            var u = 1
            do {
                // u = 1, 2, 3 gives depths 20, 40 and 60, which become ids g20, g40 and g60 and
                // titles "A 20 cms" to "A 60 cms".
                val text = u * 20
                item = GroupInfo("g$text", "A $text cms", generateDataList(key))
                item_list.add(item)
                u++

            } while (u <= 3)
        }
    }
    return item_list
}

/**
 * Returns one page's empty fields as DataInfo items, each with an input kind, a field key and a
 * label. index is used only by "pressure_and_flow" to suffix the field keys, so the default -1
 * matters only there. A key with no branch, such as "volume", gives an empty list.
 */
fun generateDataList(key: String = gCurKey, index: Int = -1): ArrayList<DataInfo> {
    val data_list = ArrayList<DataInfo>()
    when (key) {
        "meteorological" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "wind_speed", "Vel. viento (km/h)"))
            data_list.add(DataInfo(INPUT_NUMBER, "wind_direction", "Dirección del viento"))
            data_list.add(DataInfo(INPUT_NUMBER, "humidity", "Humedad relativa (%)"))
            data_list.add(DataInfo(INPUT_NUMBER, "temperature", "Temperatura (°C)"))
        }
        "rain_gauges" -> {
            data_list.add(DataInfo(POPUP_FRAMES, "frame_type_id", "Marco de riego"))
            data_list.add(DataInfo(INPUT_NUMBER, "nozzle_number", "Aspersor evaluado"))
            data_list.add(DataInfo(INPUT_NUMBER, "diameter", "Diámetro pluviómetro"))
            data_list.add(DataInfo(INPUT_NUMBER, "side", "# Lateral"))
            data_list.add(DataInfo(POPUP_QUADRANTS, "quadrants_evaluated", "Cuadrantes evaluados"))
            data_list.add(DataInfo(INPUT_NUMBER, "rows", "Filas (0 - 12)"))
            data_list.add(DataInfo(INPUT_NUMBER, "columns", "Columnas (0 - 12)"))
        }
        "volume_pivot" -> {
            // Distance is created as disabled and given an explicit empty fourth argument, unlike
            // the other fields.
            data_list.add(DataInfo(TYPE_DISABLED, "distance", "Distancia", ""))
            data_list.add(DataInfo(INPUT_NUMBER, "volume", " Vol (mm)"))
            data_list.add(DataInfo(INPUT_NUMBER, "tower", "Torre"))
        }
        "evaporation" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "initial_volume", "Volúmen inicial (mm)"))
            data_list.add(DataInfo(INPUT_NUMBER, "final_volume", "Volúmen final (mm)"))
        }
        "system" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "distance_between_nozzles", "Distancia entre aspersores (m)"))
            data_list.add(DataInfo(INPUT_NUMBER, "lateral_distance", "Distancia entre laterales (m)"))
            data_list.add(DataInfo(INPUT_NUMBER, "emmiter_height", "Altura emisor (m)"))

            data_list.add(DataInfo(INPUT_NUMBER, "flow", "Caudal (GPM)"))
            data_list.add(DataInfo(INPUT_NUMBER, "nozzle_diameter", "Diámetro boquilla (mm)"))
            data_list.add(DataInfo(POPUP_BRANDS, "brand", "Marca"))
            data_list.add(DataInfo(INPUT_TEXT_CAPS, "model", "Modelo"))
        }
        "pressure_and_flow" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "initial_pressure_$index", "Presión inicial (PSI)"))
            data_list.add(DataInfo(INPUT_NUMBER, "final_pressure_$index", "Presión final (PSI)"))
            data_list.add(DataInfo(INPUT_NUMBER, "initial_flow_$index", "Caudal inicial (GPM)"))
            data_list.add(DataInfo(INPUT_NUMBER, "final_flow_$index", "Caudal final (GPM)"))
        }
        "ground_program" -> {

            data_list.add(DataInfo(INPUT_NUMBER, "frequency", "Frecuencia (días)"))
            data_list.add(DataInfo(INPUT_NUMBER, "duration", "Duración (hrs)"))
            // validateData reads this "net_irrigation" key and requires a value above 0. The
            // asterisk in the label marks it as required.
            data_list.add(DataInfo(INPUT_NUMBER, "net_irrigation", "Lámina neta (mm) *"))
            data_list.add(DataInfo(INPUT_NUMBER, "dpm", "DPM (%)"))
            data_list.add(DataInfo(INPUT_NUMBER, "efficiency", "Eficiencia (%)"))
            data_list.add(DataInfo(INPUT_NUMBER, "gross_irrigation", "Lámina bruta (mm)"))
        }
        "system_pivot" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "length", "Longitud (m)"))
            data_list.add(DataInfo(INPUT_NUMBER, "sprinklers", "# Aspersores"))
            data_list.add(DataInfo(POPUP_BRANDS, "brand", "Marca"))
            data_list.add(DataInfo(INPUT_NUMBER, "rain_gauges", "Pluviometros"))
        }
        "general" -> {
            data_list.add(DataInfo(INPUT_TEXT, "system_code", "Código del equipo"))
            data_list.add(DataInfo(INPUT_TEXT, "lot", "Lote"))
            data_list.add(DataInfo(INPUT_TEXT, "root_depth", "Profundidad radicular"))


            // The initial date is pre-filled from getEvalInfo() when that returns an evaluation,
            // setting both value and visibleValue. Otherwise the field stays as constructed.
            val data_item = DataInfo(TYPE_DATE, "initial_date", "Fecha inicial")
            val evaluationInfo = getEvalInfo()
            if (evaluationInfo != null) {
                data_item.value = evaluationInfo.initial_date
                data_item.visibleValue = evaluationInfo.initial_date
            }
            data_list.add(data_item)

            // validateData looks up this "final_date" key and reports the "general" page when its
            // value is empty.
            data_list.add(DataInfo(TYPE_DATE, "final_date", "Fecha final *"))
        }
        "pump" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "rpm", "RPM"))
            data_list.add(DataInfo(INPUT_NUMBER, "flow", " Caudal (GPM)"))
            data_list.add(DataInfo(INPUT_NUMBER, "pressure", " Presión (PSI)"))
        }
        "rain_gauges_pivot" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "distance_from_origin", "Distancia a orígen (m)"))
            data_list.add(DataInfo(INPUT_NUMBER, "distance_between_gauges", "Distancia entre pluviómetros (m)"))
            data_list.add(DataInfo(INPUT_NUMBER, "diameter", "Diámetro (cms)"))
        }
        "percentage_speed" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "running", "Andar (seg)"))
            data_list.add(DataInfo(INPUT_NUMBER, "stopped", "Parado (seg)"))
        }
        "linear_speed" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "time", "Tiempo (seg)"))
            data_list.add(DataInfo(INPUT_NUMBER, "distance", "Distancia (m)"))
        }
        "pressure_and_flow_pivot" -> {
            data_list.add(DataInfo(INPUT_NUMBER, "volume", "Volúmen (lts)"))
            data_list.add(DataInfo(INPUT_NUMBER, "time", "Tiempo"))
        }
        "ground_characteristics" -> {
            data_list.add(DataInfo(POPUP_TEXTURES, "texture", "Textura"))
            data_list.add(DataInfo(INPUT_NUMBER, "laa", "LAA (mm/m)"))
        }
    }
    return data_list
}
