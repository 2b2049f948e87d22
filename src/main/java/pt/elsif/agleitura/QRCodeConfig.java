/*
 * Turns a Base64 string holding UTF-8 XML into a lookup of named values. Init decodes and parses
 * the XML and keeps every element whose tag equals the base name given to the constructor.
 * getValue then searches the children of the first such element. A child marked enc="1" holds
 * Base64 AES-CBC ciphertext, which getValue decrypts with a key built from that child's own tag
 * name. Init must return true before getValue is called.
 */
package pt.elsif.agleitura;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QRCodeConfig {

	/**
	 * Holds the elements named m_base_name from the last parse. It stays null until Init reaches
	 * the lookup, and getValue reads only its first item.
	 */
	NodeList m_lst;
	String m_base_name="";
	private final String characterEncoding = "UTF-8";
	private final String cipherTransformation = "AES/CBC/PKCS5Padding";
	private final String aesEncryptionAlgorithm = "AES";
	
	public QRCodeConfig(String basename)
	{
		m_base_name = basename;
	}
	
	public boolean Init(String strconfig)
	{
		boolean bOk = false;
		
		try {
			
			// If the input is not valid Base64, this throws and falls through to the outer catch,
			// so Init returns false.
			byte[] bytstr = Base64.decode(strconfig, Base64.DEFAULT);
			
			String strxml = new String(bytstr, "UTF-8");
			

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
			    // the configuration comes from a scanned code, so no DOCTYPE (and no external entities) is accepted
			    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			    // feature not supported by this parser
			}
			// If builder creation fails, builder stays null and parse below throws a
			// NullPointerException, which the outer catch turns into a false result.
			DocumentBuilder builder = null;
				
			try {
			    builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
			     e.printStackTrace();
			}
			   
			InputSource inputSource = new InputSource( new StringReader( strxml ) );
			Document doc = builder.parse(inputSource);
			// Matches the exact tag at any depth. For example, base name "cfg" with two cfg
			// elements gives length 2, and Init still succeeds.
			m_lst = doc.getElementsByTagName(m_base_name);
			
			// A well-formed document with no element of the base name still yields false.
			if (m_lst.getLength() != 0)
				bOk = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bOk;
	}
	
	/**
	 * Returns the text of the first child of the first base element whose tag matches name
	 * ignoring case, or "" when none matches. It needs a prior true result from Init, because
	 * item(0) is dereferenced outside the try.
	 */
	public String getValue(String name) {
		String  strretval = "";
		Node    node;

		NodeList lst = m_lst.item(0).getChildNodes();

		for (int s = 0; s < lst.getLength(); s++) {
			node = lst.item(s);
			String strtag = node.getNodeName();
			
			try {
				// The match ignores case, but the decryption key below uses strtag as written in
				// the XML, so "Senha" and "SENHA" give different keys.
				if ( strtag.toLowerCase().equals(name.toLowerCase())) { 
					// getTextContent joins all descendant text, so any nested markup inside the
					// value is flattened.
					strretval = node.getTextContent();
							
					Node nodeEnc = node.getAttributes().getNamedItem("enc");

					// A value with no enc attribute is plain.
					if (nodeEnc != null && nodeEnc.getNodeValue().equals("1"))
						strretval = decrypt(strretval, strtag);
					
					// Stops at the first matching child, so later duplicates are ignored once one
					// succeeds.
					break;
					
				}
			} catch (Exception e) {
				// On any failure (bad Base64, bad padding, null attributes) the value resets to
				// "", but the loop goes on, so a later sibling with the same name can still supply
				// a result.
				e.printStackTrace();
				strretval = "";
			}
		}

		return strretval;
	}	
	
	private String encrypt(String message, String keyString) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] messageBytes = message.getBytes(characterEncoding);
        byte[] keyBytes = getKeyBytes(keyString);
        byte[] encryptedBytes = encrypt(messageBytes, keyBytes, keyBytes);
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    /**
     * Base64-decodes the ciphertext and derives 16 bytes from keyString. Those same bytes serve as
     * both the AES key and the initial vector, and the plaintext is then read as UTF-8.
     */
    private String decrypt(String encryptedMessage, String keyString) throws KeyException, GeneralSecurityException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, IOException {
        byte[] encryptedBytes = Base64.decode(encryptedMessage, Base64.DEFAULT);
        byte[] keyBytes = getKeyBytes(keyString);
        byte[] decryptedMessage = decrypt(encryptedBytes, keyBytes, keyBytes);
        return new String(decryptedMessage, characterEncoding);
    }
	
    private byte[] decrypt(byte[] cipherText,byte[] key,byte[] initialVector)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // With PKCS5 padding, doFinal strips the pad. Input whose length is not a multiple of 16
        // bytes, or whose last block decrypts to invalid padding, throws instead.
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key,aesEncryptionAlgorithm);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,ivParameterSpec);
        cipherText = cipher.doFinal(cipherText);
        return cipherText;
    }

    private byte[] encrypt(byte[] plainText,byte[] key, byte[] initialVector)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key,aesEncryptionAlgorithm);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,ivParameterSpec);
        plainText = cipher.doFinal(plainText);
        return plainText;
    }

    // key is the UTF-8 bytes of the string, truncated or zero-padded to 16 bytes
    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException{
        // For example, tag "senha" gives 5 UTF-8 bytes copied into positions 0-4, with zeros in
        // 5-15. A 20-character ASCII tag keeps only its first 16 bytes, so the key is always
        // AES-128.
        byte[] keyBytes= new byte[16];
        byte[] parameterKeyBytes= key.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }
    
    
	
}
