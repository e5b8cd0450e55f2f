/*
 * Reads transfer configuration XML: parse runs a Parser over the UTF-8 bytes with
 * TransferConfiguration.KEYS as tag names, and characters stores matching text in settings. On a
 * parse or number error the trace is printed and the partly filled settings are still returned.
 */
package qnext.peernode.transfer;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

public final class ConfigurationParser extends SAXHandler {

	public TransferConfiguration settings = new TransferConfiguration();

	public TransferConfiguration getConfiguration() {
		return settings;
	}

	public TransferConfiguration parse(String data) {
		try {
			Parser parser = new Parser(this, TransferConfiguration.KEYS);
			parser.parse(data.getBytes("utf-8"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e2) {
			e2.printStackTrace();
		}
		return settings;
	}

	public void characters(String buf) throws SAXException {
		if (tokenPath(new int[] { TransferConfiguration.KEY_SOUND })) {
			settings.setSoundEnabled(parseBoolean(buf));
		} else if (tokenPath(new int[] { TransferConfiguration.KEY_VISITORS })) {
			settings.setAutoAccept(parseBoolean(buf));
		} else if (tokenPath(new int[] { TransferConfiguration.KEY_FILES })) {
			// The limit is static, so parsing changes it for every configuration, not only this
			// one.
			TransferConfiguration.setMaxConcurrentTransfers(Integer.parseInt(buf.trim()));
		}
	}
}
