// Stand-in for the host type system's structural types (structures with named fields).
package com.e1c.g5rt.types.struct

import com.e1c.g5rt.types.IG5Type

interface IG5StructuralType : IG5Type
