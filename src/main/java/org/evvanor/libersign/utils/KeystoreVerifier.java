package org.evvanor.libersign.utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.evvanor.libersign.verifier.Verifier;
import org.evvanor.parapheur.applets.splittedsign.Base64;

public class KeystoreVerifier {

	/**
	 * Base64 text of an encoded X.509 certificate. getCERTCHECKER decodes it with the same Base64
	 * helper that JarUpdater uses.
	 */
	private static String CHECKER =
		"MIIE1DCCA7ygAwIBAgIQAz6fbBXoSC3RJdp7AbK3EjANBgkqhkiG9w0BAQsFADBM\n" +
		"MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMdGhhd3RlLCBJbmMuMSYwJAYDVQQDEx10\n" +
		"aGF3dGUgU0hBMjU2IENvZGUgU2lnbmluZyBDQTAeFw0xNTExMjMwMDAwMDBaFw0x\n" +
		"ODAyMjEyMzU5NTlaMG4xCzAJBgNVBAYTAkZSMRAwDgYDVQQIEwdIZXJhdWx0MRQw\n" +
		"EgYDVQQHFAtNb250cGVsbGllcjERMA8GA1UEChQIQWR1bGxhY3QxETAPBgNVBAsU\n" +
		"CEFEVUxMQUNUMREwDwYDVQQDFAhBZHVsbGFjdDCCASIwDQYJKoZIhvcNAQEBBQAD\n" +
		"ggEPADCCAQoCggEBANFupBQrOq+kjt+oT8cy04V4RQKVedRCh7I4aea5VJnq1yol\n" +
		"WhfkWNFozVdl/TmdO7lZVF2CPTJD/JHRauI9kB9PLvaa01MgY6u2pBTvudkcs2Ik\n" +
		"9prMe2rQrxWuHvfM0naa4ZNGDVudXtxxQLIErjWp/VB+4dEsMe/wZeTZnmkpZl74\n" +
		"KrcgSPevDn2J/X2HAFpL2G90oQhEjdYcI0AzITZ327p0NA7c+rDdErB66b1XNCNx\n" +
		"jmfu3q7P7jtSA64nSU1bkzGrmWU/JyVItrLbmW4iESNupVDyrlb6CUOT+EUg0Vhk\n" +
		"0cpEbnjDJ+hSsIm56PSTnpnCRAg9lGIdlijwyEcCAwEAAaOCAY4wggGKMAkGA1Ud\n" +
		"EwQCMAAwHwYDVR0jBBgwFoAUV4abVLi+pimK5PbC4hMYiYXN3LcwHQYDVR0OBBYE\n" +
		"FKegC+gUNfUCyIMi8cp+C1N+3grJMCsGA1UdHwQkMCIwIKAeoByGGmh0dHA6Ly90\n" +
		"bC5zeW1jYi5jb20vdGwuY3JsMA4GA1UdDwEB/wQEAwIHgDATBgNVHSUEDDAKBggr\n" +
		"BgEFBQcDAzBzBgNVHSAEbDBqMGgGC2CGSAGG+EUBBzACMFkwJgYIKwYBBQUHAgEW\n" +
		"Gmh0dHBzOi8vd3d3LnRoYXd0ZS5jb20vY3BzMC8GCCsGAQUFBwICMCMMIWh0dHBz\n" +
		"Oi8vd3d3LnRoYXd0ZS5jb20vcmVwb3NpdG9yeTAdBgNVHQQEFjAUMA4wDAYKKwYB\n" +
		"BAGCNwIBFgMCB4AwVwYIKwYBBQUHAQEESzBJMB8GCCsGAQUFBzABhhNodHRwOi8v\n" +
		"dGwuc3ltY2QuY29tMCYGCCsGAQUFBzAChhpodHRwOi8vdGwuc3ltY2IuY29tL3Rs\n" +
		"LmNydDANBgkqhkiG9w0BAQsFAAOCAQEAf9VEkXqEEhyrKmYN5mplIukCZYei8fXl\n" +
		"4ZRHiZFJ1ZaTRNBj0twZOW+7bRYXD/eAjJ14mJjiaSKnqERnmAs52oOd79vltFWy\n" +
		"ncPjFwfy7ghoyzgI0qQTPj/n+2WxMl5vLMi4w3334Vp0tMtPd9PIkZtx/GONT0sW\n" +
		"ac3wSIGMXGRaJ7aZxBhObdVOYKkK5MoiT2MmljRT+T+zbRnk1H5G1qsDmeyfDYX5\n" +
		"A6a1bbxcCOJM/b54ANrOr75i9CRuCmFt/vBQWWP53eL1ip5qdvKYacT8dmHFw4DC\n" +
		"hXui4uaziXPgXahj0wriCXTzp0rLWbw9N2wjFMlPOSj+FCKcT8O1gw==";

	/**
	 * Stays null until a getCERTCHECKER call succeeds. A failed decode leaves it null, so the next
	 * call tries again.
	 */
	private static X509Certificate CERTCHECKER;

	/**
	 * Creating an instance runs the check at once. Its boolean result is not kept, and only the
	 * log lines show how far it got.
	 */
	public KeystoreVerifier() {
		try {
			System.out.println("Init verifier");
			integrityChecking();
			System.out.println("integrity checked");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private. Returns null if decoding or parsing fails, and that null is passed straight
	 * on to callers such as JarUpdater and integrityChecking.
	 */
	static X509Certificate getCERTCHECKER() {
		if (CERTCHECKER == null) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				ByteArrayInputStream inStream = new ByteArrayInputStream(Base64.decode(CHECKER));
				CERTCHECKER = (X509Certificate)cf.generateCertificate(inStream);
				inStream.close();
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return CERTCHECKER;
	}

	/**
	 * Returns the verifier's verdict for the embedded certificate. Each call runs the check again.
	 */
	public boolean integrityChecking() {
		return Verifier.selfIntegrityChecking(getCERTCHECKER());
	}
}
