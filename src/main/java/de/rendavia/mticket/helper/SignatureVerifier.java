/*
 * Checks a ticket's signed metadata and template strings against a certificate carried in the
 * ticket. That certificate must itself be signed by the embedded root certificate and be valid at
 * the service-supplied current time. verifyTicketSignature parses the ticket certificate once. It
 * then calls verifySignature for each signed string, and that call repeats the certificate check
 * before running the RSA verification. After each signature passes, the ticket's parsed object is
 * compared with the object the caller passes in. Failures are stored through LogHelper using the
 * Context given to the constructor, and end the whole check with false.
 */
package de.rendavia.mticket.helper;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.exception.InvalidCertificateException;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SignatureVerifier {

    private static final String TAG = "SignatureVerifier";

    private static final String CERT_TYPE = "X.509";
    /**
     * Signatures must be produced with this algorithm. The ticket carries the resulting signature
     * bytes as a hex string, which verifySignature decodes before calling Signature.verify.
     */
    private static final String SIG_ALGO  = "SHA1withRSA";
    /**
     * Used both for turning PEM text into bytes and for encoding the signed data. The signer must
     * have encoded the data the same way, or non-ASCII content will not verify.
     */
    private static final Charset CHARSET   = Charset.forName("UTF-8");

    /**
     * Holds two PEM blocks back to back. CertificateFactory.generateCertificate returns the first
     * certificate in the stream, so the first block's public key is what every sub-certificate is
     * checked against.
     */
    private static final String ROOT_CERT = "-----BEGIN CERTIFICATE-----\nMIIGTjCCBDagAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwHhcNMTUxMDE5MDkwNTI3WhcNMjUxMDE2MDkwNTI3WjCBsDELMAkGA1UEBhMCREUxEDAOBgNVBAgMB0hhbWJ1cmcxGTAXBgNVBAoMEEVPUyBVcHRyYWRlIEdtYkgxIDAeBgNVBAsMF0hvc3RpbmcgLyBJVCBEZXBhcnRtZW50MSswKQYDVQQDDCJJbnRlcm1lZGlhdGUgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwjLVEIPe4TDqwwfyUwImaTkLnHls1rWEZQmn05HZ5VjQ+r273NZXP5ayKws9RPC1YHlbTRPlHOxw7zK/mJixttjtRLDfuEq6J+Tnmaj4QJQfouGglwqTnJaNpbeQ28Rgqt3zNeyb7coNk6p+BB1JIG1Gs3T/mtjlD0y0/D2tsabc90zs+HJTzfspawXLAl8TtzovPhGuyxKKL69lzvayuKZNQOlFGzl+VmSbf821epWmFhshpqAgMWDNAZ4dsIgjN2nyhy4rpqVw8vowLx1OQMiSIBUyxXJA+QLD019lZKfK+UFS1O6Fv4BXB+9RZ9NeiMu4y3QXNrAoNIje9AeT206FglhrOf7VoXEjnuAgV7fKHc7/J/sK7P30+E1wdFcWeC4HXsyrKP09twMkyYDmGpWvsyVJxHn0wRszrUVhEYjsMbiV2FEMrfPjuPwkEi7Zv0u14dGVSnGo+y3FzWmuVIdTrgg7eKvAAVL/MQGqxxoLb7ZKoe0WJKHZ+bO1jjy1/6BEsVyPnq/xHnJ6OKvyJkvM5W25NUhGlu20k8l6bEtoECl+w/M0TVTk9HZN4VY8N3Y1CtLl26i8BYJuYtLLfb73AmtfqONDmktUSLrsXDMqHjPvrjrY8rDWBGUBJZoD5N9MEyeL7uXk2ArRHm8MU1cDisNKlaL9hQoJPFgEwn8CAwEAAaNmMGQwHQYDVR0OBBYEFPLOe0kTVIrFzk7cF6yW7qxxKEdLMB8GA1UdIwQYMBaAFJceOIJZlUY6Y14BfXWwaIY1Z00IMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUAA4ICAQA61YV4pYwZFYx5fmL2Qujzb/R0UAPQIVBR3fCR+e1i1lmv3coUGVi3dvcU8Cnmd6TLGQOBJGitp15jlpt948CJFQq6G0BYEny1JLmiB2ULfJbt8mt4psuVWblkS1IABGgaNU0H/3wKU8NaFN+9vn6LYi0hfymT+Pdh1yVzhD7CeXrDUcplUdcxAR2pDRht1hJfxaWynLSjsdwoZyLayaVCkRhx/rJqi2LJeZbEVC2IzK2FWMzu9p6wUag3jHUAMajpgadVe8fPABcHh0JcNKguZmlIMst2lTxM5qkNKmJgznYMppfq11dtQwQlL+OSyIIJj50vryc5hx3HMeof3IZVjxjQp+5oJeSyI6WZ5DHAz2zdM0frdEYY6SG/rkQWRPJ4n9xbRAjkNuplsD09/TOpJs3JZbNZ8V7hiRqV6DvtQQ7mr7nIORv2M5+qSfwe0rKUu6iAnrdezQyFHC/d6bLHEG0BCXtSI8onoVgccBqd0aGQRiGlHD7cC3Fe/iEbqGCXqCNCMXWLXztRZ5ux9QmMGlce6eAz1MV0sx2PFKwuMoZd57DIaxYdoy6+L4Cxe5Ozv/POro63QMxShtsG6UvJS25QXb08TWqGwSGpG78Yp7JEEVJjEXEeNPRpl0R0sV8q2F32Ux4h7h1JVbHRJ1cBcG1Azvr1hxVi5J4hhzzsbw==\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\nMIIGXDCCBESgAwIBAgIJAP0shAXmDEcVMA0GCSqGSIb3DQEBCwUAMIG6MQswCQYDVQQGEwJERTEQMA4GA1UECAwHSGFtYnVyZzEQMA4GA1UEBwwHSGFtYnVyZzEZMBcGA1UECgwQRU9TIFVwdHJhZGUgR21iSDEgMB4GA1UECwwXSG9zdGluZyAvIElUIERlcGFydG1lbnQxIzAhBgNVBAMMGlJvb3QgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMB4XDTE1MTAxOTA5MDAxMFoXDTM1MTAxNDA5MDAxMFowgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDDtvRwBWeZxypzQ/sN1yquTfqWKQRGYOT0z+ytqQlu+vDzH2FPc05aYKVNOlrLZPTiqdmvhE0sekgDNmnafFicW0Ilynh3jumKVkFC6RedCD7jaiwTCSy5oCEeY6upl+JT3u1VJ+ZFU56MtKIQ0xyPOKzsDzoyhDpGcCov1DnPKjr6cC4E7QUay3R2V4uCNcbU0hddgIJQPfHltZ0K0mOMy0WAy0DJhCafnbG09HJaOPq75sIwCHm3P1ZucilnQeIoiiefRzyH3CpyRcYD2oWOKPaGKfs0uJ1Viu3YNs+8Bk3OooPsNfh4bV20POg9JepHLqjLbqSRI8eW7QQ9dlrA+uBJQLO+t5OFShD1NT+x9U9Bc4PcESXRkFVg0QCfmZ/ccbqUKIbFdS0XriAWqCikzZ458f1YCp17RLfFsNlTiw/hV0QIOKttrY8++YZiE1eDCRo/D9hVSMrN+ozbTvugpTJk2cJNf+hMqvHxBxoImr8DVMFtPoMeBGCLOW0c7evVT9a16zM10zuK/KO/X6HfKtBsQLdaPKfNVO6WzZGTxxZFSwvVou837oP++leOoYt5L5ZuNrIN4A5qTQvzMoxakdaNnWkpY/LZOUyniKhENpDB+COBIo44wLkocUmNh/XkoBArbE6JD0JRBbQO0Q0rq4YflwUNlKbiO/Xo84I/EQIDAQABo2MwYTAdBgNVHQ4EFgQUlx44glmVRjpjXgF9dbBohjVnTQgwHwYDVR0jBBgwFoAUlx44glmVRjpjXgF9dbBohjVnTQgwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggIBAGNFCviMmlMKAKvNXvv6EisKMUV0qyfFRrnHCM+0i5MftbekWlecmzOqfPhPORwtnSLnOYhhxDMNEqsDe+iUbbuttDv/pMJc+TtoNETlOniuLBbZ+6t0neK1mJAgIooXSfzx1nvBmAK0K8bQ7aPwkUrsF/E4hK75sVliPsB8WVE04VgzPTyzLtbkDEWZvfUUqV1xUb7Q+Br8qRJFxiF143JnxXgOnPUDRAOW909kOerY4DPsjIntQLVMCTk2n/L5mWgsWQghrt3XaK4tV6rRMtrgBh14J3z2rnCKa5Ec4173UgzJluuhLO1SSmc72Q8vAcNroB4pTJve8YgLnxjs9A1skpZ635MsBNilBjBcCDJrjksOu/K42OzWTn0bb4Czu9NJXhY1stJUiM1dTUFimN2S6H/9PGeG9X00rnu1qqb1lTPsKon4hGUn4uQhiH38b7TyVfKaC5xcViGXJcIYXzB/f23UT2U9oO6ZVwmoNqcC5QDGvW+JD7XHz9PtdsmNbeb/92Smccewp4YbE5r7lLjRcVWKDvJKBGL58grCdLWdAGApb6I5420smGZIfDlIi1Jbsz2wyPKCu6nM2G+sLjGn03iGZaY/Ly7RujY3cEVR+yRy3FH2vfLLXxmriNAZva+RBZM6mA2q6MoW9c+1h07WB3ck/Ppo8tDzojUvqLJF\n-----END CERTIFICATE-----";

    /**
     * Needed only so failures can be saved through LogHelper.saveLogMessage.
     */
    private Context mContext;


    public SignatureVerifier(Context context) { mContext = context; }


    /**
     * Verifies the Signature of a ticket object
     *
     * @param obj  Object whose signature shall be checked
     * @param meta object contained in <code>obj</code>
     * @param tpl  object contained in <code>obj</code>
     *
     * @return true when signatures are ok
     */
    public boolean verifyTicketSignature(BaseTicket obj, BaseTicketMeta meta, BaseTicketTemplate tpl) {
        // A null or unparsable certificate string gives null here. It is not rejected at this
        // point; instead checkSubCertificate throws inside verifySignature, which then returns
        // false, and the failure is logged with a null certificate.
        X509Certificate cert = getCertificate(obj.getCertificate());

        // The signature is checked before equality, so a tampered string is reported as an invalid
        // signature rather than as a mismatch.
        if (!verifySignature(obj.getMeta(), obj.getMetaSignature(), cert)) {
            logSignatureFailure("Invalid Signature of Metadata",
                    obj.getPurchaseId(),
                    cert,
                    obj.getMeta(),
                    obj.getMetaSignature());
            return false;
        }

        // Binds the verified string to the meta object the caller will use. A valid signature over
        // different content than meta still fails here.
        if (!obj.getMetaObject().equals(meta)) {
            logSignatureFailure("Meta-Signature doesn't match Meta-Object",
                    obj.getPurchaseId(),
                    cert,
                    obj.getMeta(),
                    obj.getMetaSignature());
            return false;
        }

        // This second verifySignature call parses the root certificate again and repeats the chain
        // and validity checks on the same certificate.
        if (!verifySignature(obj.getTemplate(), obj.getTemplateSignature(), cert)) {
            logSignatureFailure("Invalid Signature of Template",
                    obj.getPurchaseId(),
                    cert,
                    obj.getTemplate(),
                    obj.getTemplateSignature());
            return false;
        }

        // Same binding as for meta: the template object derived from the signed string must equal
        // the tpl argument.
        if (!obj.getTemplateObject().equals(tpl)) {
            logSignatureFailure("Template-Signature doesn't match Template-Object",
                    obj.getPurchaseId(),
                    cert,
                    obj.getTemplate(),
                    obj.getTemplateSignature());
            return false;
        }

        return true;
    }


    /**
     * Checks if sub certificate is valid and verifies content against root certificate.
     *
     * @throws InvalidCertificateException
     */
    private boolean checkSubCertificate(X509Certificate subCert) throws InvalidCertificateException {
        // Every checked failure is converted to InvalidCertificateException. The method either
        // returns true or throws; it never returns false.
        try {
            if (subCert == null)
                throw new InvalidCertificateException("Sub-Certificate is null");

            // Parsed fresh from the constant on every call; nothing is cached between checks.
            X509Certificate rootCert = getCertificate(ROOT_CERT);
            if (rootCert == null)
                throw new InvalidCertificateException("Root-Certificate is null");

            // Throws unless subCert's signature was made with the root's key. Only one level is
            // checked: the sub-certificate must be issued directly by the root.
            subCert.verify(rootCert.getPublicKey());
            // Validity is measured against ServiceUtils.getCurrentTimestamp, taken as milliseconds
            // since the epoch by Date(long), rather than against the device clock. A time outside
            // notBefore..notAfter throws one of the two exceptions caught next.
            subCert.checkValidity(new Date(ServiceUtils.getCurrentTimestamp()));

        } catch (CertificateExpiredException e) {
            // Only the expired case also writes a persistent log entry for the certificate; the
            // other cases are only printed through LogCat.
            LogCat.e(TAG, "checkSubCertificate " + CertificateExpiredException.class.getSimpleName() + ":" + e.getMessage());
            LogMessage logMessage = LogHelper.createTicketCertificateExpiredLog(subCert);
            LogHelper.saveLogMessage(mContext, logMessage);
            throw new InvalidCertificateException("Sub-Certificate is expired", e);
        } catch (CertificateNotYetValidException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateNotYetValidException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException("Sub-Certificate is not yet valid", e);
        } catch (CertificateException e) {
            // CertificateExpiredException and CertificateNotYetValidException are subclasses of
            // CertificateException, so they must be caught before this clause or the code would
            // not compile.
            LogCat.e(TAG, "checkSubCertificate " + CertificateException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        } catch (InvalidKeyException e) {
            LogCat.e(TAG, "checkSubCertificate " + InvalidKeyException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchAlgorithmException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        } catch (NoSuchProviderException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchProviderException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        } catch (SignatureException e) {
            LogCat.e(TAG, "checkSubCertificate " + SignatureException.class.getSimpleName() + ":" + e.getMessage());
            // Reached when the root's key did not produce the sub-certificate's signature.
            throw new InvalidCertificateException("Sub-Certificate could not be verified against Root-Certificate", e);
        }

        return true;
    }


    /**
     * Returns X509 Certificate object that has been generated from certificate string.
     *
     * @return specified certificate
     */
    private X509Certificate getCertificate(String certStr) {
        // A null string returns null quietly; callers treat null as "no certificate".
        if (certStr == null)
            return null;

        InputStream stream = null;
        X509Certificate cert = null;

        try {
            // The whole PEM text, headers included, is fed to the factory, which accepts Base64
            // PEM framing.
            stream = new ByteArrayInputStream(certStr.getBytes(CHARSET));
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
            cert = (X509Certificate) certificateFactory.generateCertificate(stream);
        } catch (CertificateException e) {
            LogCat.stackTrace(TAG, e);
            // Parse errors are only logged here; the caller sees null and decides how to fail.
            cert = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogCat.e(TAG, e.getMessage());
                }
            }
        }

        return cert;
    }


    /**
     * Converts the given hex string in a byte array.
     *
     * @return the converted hex string as byte array
     */
    private byte[] hexStringToByteArray(String s) {
        // Two hex characters make one byte, high nibble first. For example, "a1" gives (10 << 4) +
        // 1 = 161, which the cast stores as -95.
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));

        return data;
    }


    /**
     * Creates and saves a log message for signature failure.
     */
    private void logSignatureFailure(String failure, String purchaseId, X509Certificate cert, String data, String signature) {
        // Records the purchase id, certificate, signed string and hex signature so the rejected
        // input can be inspected later. The certificate may be null when parsing failed.
        LogMessage logMsg = LogHelper.createTicketSignatureFailure(purchaseId, cert, data, signature);
        LogHelper.saveLogMessage(mContext, logMsg);
    }


    /**
     * Checks if the given data has been signed by the given sub certificate.
     *
     * @param data      data to verify
     * @param signature received signature (hex)
     * @param cert      the given sub certificate
     */
    private boolean verifySignature(String data, String signature, X509Certificate cert) {
        // Returns true only when Signature.verify succeeds. Every caught failure, including a
        // rejected certificate, ends with false instead of an exception.
        try {
            // data could possibly be not present (meta, tpl, ...)
            if (data == null)
                data = "";

            // check certificate first
            checkSubCertificate(cert);

            // then check the signature
            Signature sig = Signature.getInstance(SIG_ALGO);
            // Uses the sub-certificate's own public key, so the data must have been signed with
            // that certificate's private key, not the root's.
            sig.initVerify(cert.getPublicKey());
            sig.update(data.getBytes(CHARSET));

            // A null signature makes hexStringToByteArray throw NullPointerException, which the
            // catch below turns into false.
            return sig.verify(hexStringToByteArray(signature));

        } catch (SignatureException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InvalidKeyException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InvalidCertificateException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (NullPointerException e) {
            // Also covers a null certificate reaching cert.getPublicKey, although
            // checkSubCertificate normally rejects null first.
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Reached only after one of the exceptions above was caught and logged.
        return false;
    }
}
