package de.fendedor.iais.kd.djm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * reads one perform document from a client and turns it into a PerformDocument
 */
public class PerformDocParser {

	private static Logger logger		= Logger.getLogger(PerformDocParser.class);

	/**
	 * reads the request up to and including its closing root tag, and not a
	 * byte further, since file data may follow it on the same stream
	 * @throws Exception if the request is no well-formed perform document
	 */
	public PerformDocument parseInputDoc(DataInputStream in) throws Exception {
		byte[] request = readRequest(in);
		logger.debug("request: " + new String(request, StandardCharsets.UTF_8));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request)).getDocumentElement();

		PerformDocument doc = new PerformDocument();
		ArrayList<String> outputFiles = new ArrayList<String>();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = node.getNodeName();
			String value = node.getTextContent().trim();
			if (name.equals("username"))
				doc.username = value;
			else if (name.equals("mode"))
				doc.mode = ClientConnection.Mode.valueOf(value);
			else if (name.equals("id"))
				doc.id = Integer.parseInt(value);
			else if (name.equals("key"))
				doc.key = value;
			else if (name.equals("localVar"))
				doc.localVar = value;
			else if (name.equals("execIp"))
				doc.execIp = value;
			else if (name.equals("executable"))
				doc.executable = value;
			else if (name.equals("arguments"))
				doc.arguments = value;
			else if (name.equals("remoteDir"))
				doc.remoteDir = value;
			else if (name.equals("block"))
				doc.block = Boolean.parseBoolean(value);
			else if (name.equals("inputFile"))
				doc.inputFiles.add(parseInputFile(value));
			else if (name.equals("outputFile"))
				outputFiles.add(value);
			else if (name.equals("toDelete"))
				doc.toDelete.add(value);
		}
		for (String outputFile : outputFiles)
			doc.outputFiles.add(new OutputFile(outputFile, doc.execIp, doc.remoteDir));
		return doc;
	}

	private InputFile parseInputFile(String value) {
		int colon = value.lastIndexOf(':');
		if (colon < 0)
			return new InputFile(value);
		return new InputFile(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
	}

	/**
	 * reads bytes until the root element is closed, the stream ends,
	 * or the first character shows that the request is no XML
	 */
	private byte[] readRequest(DataInputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		String root = null;
		int b;
		while ((b = in.read()) != -1) {
			if (text.length() == 0 && Character.isWhitespace(b))
				continue;
			text.append((char) b);
			if (b != '<' && text.length() == 1)
				break;
			if (b != '>')
				continue;
			if (root == null) {
				String tag = text.substring(text.lastIndexOf("<") + 1);
				if (tag.startsWith("?") || tag.startsWith("!"))
					continue;
				if (tag.endsWith("/>"))
					break;
				root = tag.split("[\\s>]")[0];
			} else if (text.toString().endsWith("</" + root + ">")) {
				break;
			}
		}
		// each byte was kept as one char, so ISO-8859-1 gives the bytes back unchanged
		return text.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
