/*
 * Open base class that gives subclasses error and message strings, both empty by default.
 */
package gt.com.softlogic.cengiriegos.models

open class BaseModel {
    var error = ""
    var message = ""
}
