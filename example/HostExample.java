import cn.com.talvevo.JITSignerImpl;
import cn.com.talvevo.As.assp.dsign.DsignAs;
import nc.itf.obm.ca.ICAForObm;
import nc.itf.obm.ca.ICAForObmImpl;

/**
 * The host's part, as the business system plays it: DsignAs.init with a configuration file (by
 * default cssconfig.properties), then the adapters. Start the signing server first (README).
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		// The first argument, if any, names the configuration file; the adapter calls below run
		// whatever init returns.
		System.out.println("init: " + DsignAs.init(args.length > 0 ? args[0] : "cssconfig.properties"));
		String text = "付款单 No.1 金额 100.00";

		ICAForObm ca = new ICAForObmImpl();
		String signed = ca.sign(text);
		System.out.println("sign: " + signed);
		System.out.println("verify: " + ca.verify(text, signed));
		String sealed = ca.encode(text);
		System.out.println("encode: " + sealed);
		System.out.println("decode: " + ca.decode(sealed));

		JITSignerImpl signer = new JITSignerImpl();
		// Sign and verify both take text.getBytes() in the platform charset, so the bytes they see
		// match.
		byte[] keySigned = signer.sign(text.getBytes());
		System.out.println("USB key sign: " + new String(keySigned));
		System.out.println("verify (201 verified, 304 not): " + signer.verify(signer.getCertSN(), text.getBytes(), keySigned));
	}
}
