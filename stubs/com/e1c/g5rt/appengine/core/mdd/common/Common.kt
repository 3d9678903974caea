// Stand-in for the app engine's common metadata services: the application, value factories.
package com.e1c.g5rt.appengine.core.mdd.common

/** The application being compiled. */
interface AppInfo {
    fun environment(): Any
}

interface MddCommon {
    fun appInfo(): AppInfo
}

/** Makes the values of fields that have none given. */
interface IValueFactory {
    class DefaultValueFactory private constructor() : IValueFactory {
        companion object {
            @JvmField
            val INSTANCE: DefaultValueFactory = DefaultValueFactory()
        }
    }
}
