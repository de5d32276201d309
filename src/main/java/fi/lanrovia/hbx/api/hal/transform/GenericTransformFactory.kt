package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

/**
 * A transform factory for content classes which have a constructor
 * taking a ReadableRepresentation.
 * The factory uses #{@link GenericConstructorTransform} to create transform
 * instances.
 */
class GenericTransformFactory(context: Context) : AbstractTransformFactory<Any>(context) {

    override fun <ProductType : Any> getListTransformForClass(
            cls: Class<ProductType>): ListTransform<ProductType> {
        // Relation is chosen by class hierarchy; unknown classes use the media item relation.
        val relation = getRelationForClass(cls)
        val itemTransform = getTransformForClass(cls)
        return GenericListTransform<ProductType>(relation, itemTransform)
    }

    override fun <ProductType : Any> getPageTransformForClass(
            cls: Class<ProductType>): PageTransform<ProductType> {
        val listTransform = getListTransformForClass(cls)
        return GenericPageTransform(listTransform)
    }

    override fun <ProductType : Any> getTransformForClass(
            cls: Class<ProductType>): Transform<ProductType> {
        // Throws IllegalArgumentException here if cls lacks a ReadableRepresentation constructor.
        return GenericConstructorTransform(cls)
    }
}
