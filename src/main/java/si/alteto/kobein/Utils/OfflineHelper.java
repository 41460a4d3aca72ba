/*
 * Produces offline fiscal data. getZoiCodeSigned builds a data string from invoice details and
 * signs it with a PKCS12 key read from preferences through DataInterface. It then returns the MD5
 * of that signature as hex. getQrCodeInBase64 parses that kind of hex code and joins it with the
 * tax number, the timestamp and a check digit, then renders the digits as a Base64 PNG QR code.
 * Both methods take created_at in epoch milliseconds.
 */
package si.alteto.kobein.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import si.alteto.kobein.Interfaces.DataInterface;

public class OfflineHelper {

    /**
     * Returns an empty string if QR encoding fails. Parse errors in zoi or tax_number throw to the
     * caller, because those steps run before the try.
     */
    public static String getQrCodeInBase64(String zoi, String tax_number, Long created_at) {

        Integer validation = 0;

        //convert from hex to decimal
        BigInteger i = new BigInteger(zoi, 16);
        // Parses zoi as hex and pads it to 39 decimal digits, which holds any 128-bit value. For
        // example, "ff" becomes 36 zeros followed by "255".
        String zoiKonvertiran = String.format("%039d", i);
        // Next the tax number is left-padded with zeros to 8 characters, so "1234567" becomes
        // "01234567". A longer number is appended unchanged.
        String qr_code = zoiKonvertiran;
        //ZOI je konvertiran// dodajmo "zaščitne ničle" in davčno številko
        qr_code += tax_number.length() < 8 ? String.format("%0" + (8 - tax_number.length()) + "d%s", 0, tax_number) : tax_number; //8
        //dodajmo datum
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
        // Twelve digits in the device's time zone, bringing the total to 59 digits.
        qr_code += simpleDateFormat.format(new Date(created_at)); //12

        // Sums every digit. A non-digit character, for example in the tax number, throws
        // NumberFormatException here.
        for (int y = 0; y < qr_code.length(); y++) {
            validation += Integer.parseInt(String.valueOf(qr_code.charAt(y)));
        }

        // The last digit of the sum becomes the check digit. A sum of 123 appends 3.
        qr_code += (validation % 10); //1

        String b64 = "";

        try {
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qr_code, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 75);
            try {
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT inserts line breaks into the encoded text.
                b64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b64;
    }

    /**
     * Signs the data string with SHA256withRSA and the stored PKCS12 key. It returns the MD5 of
     * the signature as 32 lowercase hex characters, or null when the key cannot be loaded or used.
     */
    public static String getZoiCodeSigned(Context context, String tax_number, Long created_at, String invoice_number, String location_id, String cash_register_id, Double sum_numeric) {
        byte[] encryptedByteArray = null;
        // The data string is the tax number, the formatted date, the invoice number, the location
        // id, the cash register id and the sum. The sum keeps at most two decimals, so 12.0
        // becomes "12" and 3.456 becomes "3.46". DecimalFormat and SimpleDateFormat use the
        // default locale and time zone, so the decimal separator may be a comma.
        try {

            //sestavimo niz za šifriranje data string
            String toSign = (tax_number +
                    new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(created_at)) +
                    invoice_number + location_id + cash_register_id +
                    new DecimalFormat("#0.##").format(sum_numeric));

            String pass = new DataInterface(context).preferencesGetOfflinePassword();
            String base64Cert = new DataInterface(context).preferencesGetOfflineCert();
            // A PKCS12 store from the BouncyCastle "BC" provider.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

            // The certificate is stored in preferences as Base64 text.
            byte[] decoded = Base64.decode(base64Cert, Base64.DEFAULT);

            keyStore.load(new ByteArrayInputStream(decoded), pass.toCharArray());

            // The same password opens both the store and the key under the stored alias.
            Key key = keyStore.getKey(new DataInterface(context).preferencesGetOfflineAlias(), pass.toCharArray());

            Signature signature = Signature.getInstance("SHA256withRSA");

            signature.initSign((PrivateKey) key);
            // getBytes uses the platform default charset.
            signature.update(toSign.getBytes());

            encryptedByteArray = signature.sign();

        } catch (Exception e) {
            // Without a signature there is no valid ZOI to hash.
            e.printStackTrace();
            return null;
        }

        // The MD5 digest is 16 bytes, which become 32 hex characters.
        byte[] md5 = DigestUtils.md5(encryptedByteArray);
        char[] encodeHex = Hex.encodeHex(md5);

        return new String(encodeHex);

    }
}
