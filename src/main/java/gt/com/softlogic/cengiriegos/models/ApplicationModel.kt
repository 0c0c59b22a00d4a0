/*
 * Wraps a mutable list of ApplicationInfo that starts empty; it does not extend BaseModel.
 */
package gt.com.softlogic.cengiriegos.models

import gt.com.softlogic.cengiriegos.structures.ApplicationInfo

class ApplicationModel {
    var applications: MutableList<ApplicationInfo> = mutableListOf()
}
