// Stand-in for the app engine's metadata of a view's field.
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain

class FieldMetadata(val name: ShortName, val nameRu: ShortName, val typeDomain: TypeDomain, val defaultValue: Any?)
