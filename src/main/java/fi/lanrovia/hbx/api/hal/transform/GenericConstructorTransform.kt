/*
 * Builds instances of a given class by calling its public ReadableRepresentation constructor,
 * which is looked up once when the transform is created, and calls init() on results that are
 * Media.
 */
package fi.lanrovia.hbx.api.hal.transform

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.datastructures.Media

import java.lang.reflect.Constructor

class GenericConstructorTransform<Type>(private val targetClass: Class<Type>) : Transform<Type> {
    private val reflectConstructor: Constructor<Type>

    init {
        try {
            // getConstructor finds only public constructors, so a class without one fails here
            // when the transform is created, not on first apply.
            reflectConstructor = targetClass.getConstructor(ReadableRepresentation::class.java)
        } catch (exception: NoSuchMethodException) {
            throw IllegalArgumentException(StringBuilder("Class ").append(targetClass.simpleName)
                    .append(" does not contain a supported constructor.").toString(), exception)
        }

    }

    override fun apply(input: ReadableRepresentation?): Type? {
        try {
            val obj = reflectConstructor.newInstance(input)
            if (obj is Media) {
                val mediaObj = obj as Media?
                mediaObj!!.init()
            }
            return obj
        } catch (e: Exception) {
            // Any failure, including one thrown inside the constructor or init(), is rethrown as
            // IllegalArgumentException naming the target class.
            throw IllegalArgumentException(StringBuilder("Failed to instantiate ").append(targetClass.simpleName)
                    .toString(), e)
        }

    }
}
