/*
 * Gives every KClass a java property that returns its Java Class, swapping a primitive class such
 * as int for its wrapper such as java.lang.Integer, so the result can stand where an object type
 * is required.
 */
package app.util

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

// Primitive classes are mapped to their boxed counterparts
val <T : Any> KClass<T>.java: Class<T>
    get() {
        val jClass = (this as ClassReference).jClass
        if (!jClass.isPrimitive) {
            return jClass as Class<T>
        }

        // Matches on the primitive's Java name; a name outside the nine listed falls back to
        // jClass unchanged.
        val javaClass = when (jClass.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Character::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Integer::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.javaObjectType
            else -> jClass
        }
        return javaClass as Class<T>
    }
