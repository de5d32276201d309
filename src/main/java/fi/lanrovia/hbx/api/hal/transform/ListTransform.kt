package fi.lanrovia.hbx.api.hal.transform

/**
 * Transform which will transform a {@link com.theoryinpractise.halbuilder.api.ReadableRepresentation}
 * instance to a java.util.List of instances of Type.
 * Implementing classes should declare comment stating their thread safety.
 */
interface ListTransform<Type> : Transform<List<Type>>
