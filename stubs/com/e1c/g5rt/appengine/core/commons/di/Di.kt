// Stand-in for the app engine's qualifier of design-time bindings.
package com.e1c.g5rt.appengine.core.commons.di

import javax.inject.Qualifier

@Qualifier
annotation class DesignTimeQualifier
