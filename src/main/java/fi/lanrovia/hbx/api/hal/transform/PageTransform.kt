package fi.lanrovia.hbx.api.hal.transform

import fi.lanrovia.hbx.api.client.tv.model.Page

/**
 * Transform which will transform a {@link com.theoryinpractise.halbuilder.api.ReadableRepresentation}
 * instance to a {@link fi.lanrovia.hbx.api.client.tv.model.Page} of instances of Type.
 * Implementing classes should declare comment stating their thread safety.
 */
interface PageTransform<Type> : Transform<Page<Type>>
