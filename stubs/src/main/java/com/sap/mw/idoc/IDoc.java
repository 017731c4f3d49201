// Stand-in for the SAP Java connector's IDoc classes: a list of IDocs that SAP sends, each document with its
// type, extension and number (from its control record EDI_DC40 fields IDOCTYP, CIMTYP, DOCNUM, otherwise
// the list's root name, none and its place in the list), written back as <TYPE><IDOC>segments</IDOC></TYPE>.
package com.sap.mw.idoc;

import com.sap.mw.jco.Sap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Element;

public class IDoc {

	public interface Repository {
	}

	public static class DocumentList {
		private final List<Document> documents = new ArrayList<Document>();

		/** The IDOC elements under the root of an IDoc XML file. */
		public DocumentList(Element root) {
			for (Element idoc : Sap.children(root)) {
				if (idoc.getTagName().equals("IDOC")) {
					documents.add(new Document(root.getTagName(), idoc, documents.size() + 1));
				}
			}
		}

		public DocumentIterator iterator() {
			return new DocumentIterator(documents.iterator());
		}
	}

	public static class DocumentIterator {
		private final Iterator<Document> documents;

		DocumentIterator(Iterator<Document> documents) {
			this.documents = documents;
		}

		public boolean hasNext() {
			return documents.hasNext();
		}

		public Document nextDocument() {
			return documents.next();
		}
	}

	public static class Document {
		private final String root;
		private final Element idoc;
		private final int place;

		Document(String root, Element idoc, int place) {
			this.root = root;
			this.idoc = idoc;
			this.place = place;
		}

		private String control(String field) {
			Element value = Sap.child(Sap.child(idoc, "EDI_DC40"), field);
			return value == null ? null : value.getTextContent().trim();
		}

		public String getIDocType() {
			return control("IDOCTYP") == null ? root : control("IDOCTYP");
		}

		public String getIDocTypeExtension() {
			return control("CIMTYP") == null ? "" : control("CIMTYP");
		}

		public String getIDocNumber() {
			return control("DOCNUM") == null ? String.valueOf(place) : control("DOCNUM");
		}

		public void writeXML(String file) {
			org.w3c.dom.Document document = Sap.newDocument();
			document.appendChild(document.createElement(root)).appendChild(document.importNode(idoc, true));
			Sap.write(document, file);
		}
	}
}
