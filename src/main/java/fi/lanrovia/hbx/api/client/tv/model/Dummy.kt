package fi.lanrovia.hbx.api.client.tv.model

/**
 * Placeholder item shown in place of an item that is not loaded yet; the reason is shown as the
 * card title.
 */
class Dummy(val reason: String?)
