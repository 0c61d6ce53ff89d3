package app.util

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

// Primitive classes are mapped to their boxed counterparts
val <T : Any> KClass<T>.java: Class<T>
    get() {
        // Non-primitive classes are returned unchanged; only primitive classes go through the
        // mapping below.
        val jClass = (this as ClassReference).jClass
        if (!jClass.isPrimitive) {
            return jClass as Class<T>
        }

        // Each primitive name maps to its wrapper, so int becomes java.lang.Integer and void
        // becomes java.lang.Void; an unlisted name returns the primitive class itself.
        val javaClass = when (jClass.name) {
            "boolean" -> java.lang.Boolean::class.javaObjectType
            "char" -> java.lang.Character::class.javaObjectType
            "byte" -> java.lang.Byte::class.javaObjectType
            "short" -> java.lang.Short::class.javaObjectType
            "int" -> java.lang.Integer::class.javaObjectType
            "float" -> java.lang.Float::class.javaObjectType
            "long" -> java.lang.Long::class.javaObjectType
            "double" -> java.lang.Double::class.javaObjectType
            "void" -> java.lang.Void::class.javaObjectType
            else -> jClass
        }
        return javaClass as Class<T>
    }
