/*
 * Builds a form string whose assertion field is a compact JWT made from a template in the HAL
 * form. The constructor copies the template's payload and header, and setLockCode supplies the
 * signing secret. setLockCode must be called before toFormString, which signs, validates and
 * encodes the form.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.TextCodec

class AuthIntentForm(formRR: ReadableRepresentation) : IntentForm(fromReadableRepresentation(formRR)) {

    /**
     * The map found under the assertion property's template key; stays null when the form has no
     * assertion property.
     */
    private var template: Map<String?, Any?>? = null
    var payload: Map<String, Any>? = null
        private set
    var head: Map<String, Any>? = null
        private set
    private var lockCode: String? = null
    fun setLockCode(lockCode: String?) {
        this.lockCode = lockCode
    }

    override fun toFormString(): String? {
        val claims = Jwts.claims(payload)
        val jwtBuilder = Jwts.builder()
            .setClaims(claims)
            .setHeader((head ?: emptyMap()).toMutableMap())
        // Signs only when the lock code is non-empty and a header exists. The header's alg value
        // names the algorithm and the Base64-encoded lock code serves as the key, so an empty lock
        // code yields an unsigned token that still passes validation.
        if (lockCode?.isNotEmpty() == true && head != null)
            jwtBuilder.signWith(
                SignatureAlgorithm.forName(head?.get(KEY_SIGNATURE_ALGORITHM) as String),
                TextCodec.BASE64.encode(lockCode)
            )

        val map: MutableMap<String, Any?> = LinkedHashMap()
        // Starts from the form's own template fields, so the assertion entry added next replaces
        // any value already held under that key.
        map.putAll(formData.template)

        val assertion = jwtBuilder.compact()
        map[KEY_ASSERTION] = assertion

        // Problems are only logged; the form string is built either way
        validateFormData(map)

        val builder = StringBuilder()
        putMapToForm(map, builder)
        return builder.toString()
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        if(lockCode == null) {
            Log.e(tag, "Lock code is not set")
            return false
        }

        if (!jsonData.containsKey(KEY_ASSERTION)) {
            Log.w(tag, "Form is missing assertion field: $KEY_ASSERTION")
            return false
        }

        return super.validateFormData(jsonData)
    }

    companion object {
        private val tag: String = AuthIntentForm::class.java.simpleName

        const val KEY_ASSERTION = "assertion"
        const val KEY_PAYLOAD = "payload"
        const val KEY_HEAD = "header"
        const val KEY_JWT_KEY_ID = "jwtKeyId"
        const val KEY_SIGNATURE_ALGORITHM = "alg"
    }

    init {
        (mProperties[KEY_ASSERTION] as Map<String?, Any?>?)?.let {
            template = it["template"] as Map<String?, Any?>?
            template?.let {
                payload = (it[KEY_PAYLOAD] as Map<String, Any>).toMap()
                head = (it[KEY_HEAD] as Map<String, Any>).toMap()
            }
        }
        val jwtKeyId = formRR.getValue(KEY_JWT_KEY_ID) as String
    }
}
