/*
 * Builds the JSON body for a purchase form from a HAL representation. The constructor reads the
 * assertion template (payload and header), whether a voucher field exists, and the product options
 * from mProperties. The caller sets a lock code or a voucher code, and may set a product index.
 * toFormString then copies the template, fills in the chosen product, and adds a credential: a JWT
 * signed with the lock code, or else the voucher code. Whenever a credential is missing, or
 * validateFormData rejects the data, the result is null.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.TextCodec

class PurchaseIntentForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)) {

    /**
     * The assertion's "template" map, which holds the JWT "payload" and "header" maps.
     */
    private var assertionTemplate: Map<String, Any?>? = null
    private var payload: Map<String, Any?>? = null
    var head: Map<String, Any?>? = null
        private set
    private var product: Map<String, Any?>? = null
    /**
     * Null when the form has no product, and empty when the product has no options list.
     */
    var productOptions: List<Option>? = null
        private set
    /**
     * Records only that a voucher field exists in the form, not its value.
     */
    private var hasVoucherFlag: Boolean = false

    /**
     * Sent only when the lock-code signing path is not taken.
     */
    var voucherCode: String? = null
    private var lockCode: String? = null
    /**
     * -1 means no selection, and the template's own product entry is then left unchanged.
     */
    private var selectedProductIndex: Int = -1

    init {
        // The form must carry an assertion with a template map, since the non-null cast throws
        // when the chain yields null.
        assertionTemplate = mProperties[KEY_ASSERTION]?.let { it as Map<*, *> }?.let {
            it["template"] } as Map<String, Any?>

        assertionTemplate?.apply {
            // The payload must be present, but the header may be absent.
            payload = this["payload"] as Map<String, Any?>
            head = this["header"] as Map<String, Any?>?
        }

        hasVoucherFlag = mProperties.containsKey(KEY_VOUCHER)

        product = mProperties[KEY_PRODUCT] as Map<String, Any?>?
        product?.apply {
            // Each option map goes through createOptionFrom, so a subclass override decides the
            // option type.
            productOptions = this["options"]?.let { it as List<*> }
                ?.map { createOptionFrom(it as Map<*, *>) }
                .orEmpty()
        }

        val jwtKeyId = formRR.getValue(KEY_JWT_KEY_ID) as String
    }

    fun hasVoucher(): Boolean {
        return hasVoucherFlag
    }

    fun setLockCode(lockCode: String) {
        this.lockCode = lockCode
    }

    /**
     * The index of the selected product option, -1 when none. Setting needs a product with
     * options, because productOptions is dereferenced with !! and throws when null; an invalid
     * index is logged and ignored.
     */
    var selectedProduct: Int
        get() = selectedProductIndex
        set(selection) {
            if (selection >= 0 && productOptions!!.size > selection) {
                selectedProductIndex = selection
            } else {
                Log.w(TAG, "Tried to set an invalid option")
            }
        }

    override fun toFormString(): String? {
        val data = mutableMapOf<String, Any?>()
        // Copying into a fresh map keeps formData.template unchanged across calls.
        data.putAll(formData.template)

        if (selectedProductIndex != -1) {
            // Overwrites the template's product entry with the selected option's value.
            data[KEY_PRODUCT] = productOptions!![selectedProductIndex].value
        }

        val claims = Jwts.claims(payload)
        val jwtBuilder = Jwts.builder()
            .setClaims(claims)
            .setHeader(head?.toMap() ?: mapOf())

        // Signing needs three things: a non-blank lock code, a header, and an "alg" entry in it.
        // Without the algorithm, a set voucher code is used instead.
        if (!lockCode.isNullOrBlank() && head != null && head!!.containsKey(KEY_SIGNATURE_ALGORITHM)) {
            val algName = head!![KEY_SIGNATURE_ALGORITHM] as String
            val algorithm = SignatureAlgorithm.forName(algName)
            // signWith takes a Base64-encoded secret and decodes it, so the HMAC key is the lock
            // code's own bytes; for example, "1234" is passed as "MTIzNA==".
            val secret = TextCodec.BASE64.encode(lockCode)
            jwtBuilder.signWith(algorithm, secret)
            val assertionField = mutableMapOf<String, Any?>()
            assertionField[KEY_ASSERTION] = jwtBuilder.compact()

            // The template must already hold a credentials map, or the cast throws. Adding the
            // entry creates a new map that replaces any existing assertion key.
            data[KEY_CREDENTIALS] = (data[KEY_CREDENTIALS] as Map<String, Any?>) + assertionField
        } else if (!voucherCode.isNullOrBlank()) {
            val voucherField = mutableMapOf<String, Any?>()
            // let gives a stable non-null copy of the mutable property.
            voucherCode?.let { voucherField[KEY_VOUCHER] = it }

            data[KEY_CREDENTIALS] = (data[KEY_CREDENTIALS] as Map<String, Any?>) + voucherField
        } else {
            // With no usable lock code or voucher, nothing is validated or serialised.
            return null
        }

        if (!validateFormData(data)) {
            return null
        }

        val mapper = JsonHelper.getObjectMapper()
        var str: String? = null

        try {
            // A serialisation failure is printed and null is returned.
            str = mapper.writeValueAsString(data)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }

        return str
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        // A blank but non-empty lock code passes this check; toFormString has already decided
        // which credential was added.
        if (Strings.isNullOrEmpty(lockCode) && Strings.isNullOrEmpty(voucherCode)) {
            Log.e(TAG, "Lock or Voucher code is not set")
            return false
        }

        if (!jsonData.containsKey(KEY_CREDENTIALS)) {
            Log.w(TAG, "Form is missing credentials field: $KEY_CREDENTIALS")
            return false
        }

        val credentials = jsonData[KEY_CREDENTIALS] as Map<String, Any?>

        // Equal presence means both credentials or neither, so exactly one of voucher and
        // assertion is required.
        if (credentials.containsKey(KEY_VOUCHER) == credentials.containsKey(KEY_ASSERTION)) {
            Log.w(TAG, "Form is missing credentials data: $KEY_CREDENTIALS")
            return false
        }

        // The parent's checks run only after the credential rules pass.
        return super.validateFormData(jsonData)
    }

    companion object {
        private val TAG = PurchaseIntentForm::class.java.simpleName

        /**
         * Header entry naming the JWT signature algorithm, passed to SignatureAlgorithm.forName.
         */
        const val KEY_SIGNATURE_ALGORITHM = "alg"
        const val KEY_CREDENTIALS = "credentials"
        const val KEY_VOUCHER = "voucher"
        const val KEY_ASSERTION = "assertion"
        const val KEY_PAYLOAD = "payload"
        const val KEY_HEAD = "header"
        const val KEY_PRODUCT = "product"
        const val KEY_JWT_KEY_ID = "jwtKeyId"
    }
}
