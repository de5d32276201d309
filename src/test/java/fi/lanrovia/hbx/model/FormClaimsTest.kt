/*
 * Builds a purchase form from a HAL JSON stub and checks the JSON body that
 * PurchaseIntentForm.toFormString posts. The form's template carries a JWT header and payload.
 * Setting a lock code makes the form sign that payload with the code and post the token as the
 * only credential. A voucher code alone posts only the voucher. The claims helper verifies the
 * token with the PIN's bytes, so a token signed with another key fails to parse.
 */
package fi.lanrovia.hbx.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.StringReader

/** What the purchase form posts with the PIN: claims signed with the PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FormClaimsTest {
    private fun form(json: String) = JsonRepresentationFactory().readRepresentation("application/hal+json", StringReader(json))

    /**
     * Builds the properties entry whose template gives the JWT payload and header. Here both kid
     * and jwtKeyId are purchase-pin, so the header check below cannot tell which of the two the
     * form copies.
     */
    private fun assertion(kid: String, payload: String) =
        """"assertion":{"template":{"payload":$payload,"header":{"alg":"HS256","typ":"JWT","kid":"$kid"}}}"""

    private fun purchaseForm() = PurchaseIntentForm(form("""{"method":"POST","href":"http://h/api/media-vods/vd-2/purchase",
        "type":"application/json","template":{"media":"vd-2","credentials":{}},"jwtKeyId":"purchase-pin",
        "properties":{"product":{"type":"string","options":[{"label":"48 h","value":"pd-1"},{"label":"7 days","value":"pd-2"}]},
        "voucher":{"type":"string"},${assertion("purchase-pin", """{"sub":"demo","media":"vd-2","action":"purchase"}""")}}}"""))

    /** Claims of a JWT signed with the raw bytes of [pin]; throws if another key signed it. */
    private fun claims(jwt: String, pin: String) = Jwts.parser().setSigningKey(pin.toByteArray()).parseClaimsJws(jwt)

    @Test fun purchaseWithPinPostsTheTemplateClaimsSignedWithThePinAndTheChosenProduct() {
        val f = purchaseForm()
        f.setLockCode("1234")
        // Index 1 of the two product options, so the posted product must be pd-2.
        f.selectedProduct = 1
        val body = ObjectMapper().readTree(f.toFormString())
        assertEquals("vd-2", body["media"].asText())
        assertEquals("pd-2", body["product"].asText())
        // The credentials object holds only the token, never the PIN itself.
        assertEquals(listOf("assertion"), body["credentials"].fieldNames().asSequence().toList())
        val jws = claims(body["credentials"]["assertion"].asText(), "1234")
        assertEquals("purchase-pin", jws.header["kid"])
        assertEquals(mapOf("sub" to "demo", "media" to "vd-2", "action" to "purchase"), HashMap(jws.body))
        // Verifying with another PIN's bytes must throw SignatureException, which proves the token
        // was signed with the bytes of 1234 and not merely carries its claims.
        try {
            claims(body["credentials"]["assertion"].asText(), "0000")
            throw AssertionError("a wrong PIN verified the signature")
        } catch (expected: SignatureException) {
        }
    }

    @Test fun pinPurchaseAfterAVoucherAttemptPostsOnlyTheAssertion() {
        val f = purchaseForm()
        f.voucherCode = "VC-77"
        f.selectedProduct = 0
        // With only a voucher set, the voucher is the sole credential.
        assertEquals(listOf("voucher"), ObjectMapper().readTree(f.toFormString())["credentials"].fieldNames().asSequence().toList())
        f.setLockCode("1234")
        val pin = f.toFormString()
        // Once a PIN is set, the earlier voucher no longer appears beside the assertion. The let
        // keeps a null form string from being parsed, and a null result would fail the equality.
        assertEquals(listOf("assertion"), pin?.let { ObjectMapper().readTree(it)["credentials"].fieldNames().asSequence().toList() })
    }
}
