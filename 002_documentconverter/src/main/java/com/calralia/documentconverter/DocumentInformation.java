/*
 * Maps file extensions to an import filter name and a DocumentType through one static table, which
 * the static block fills with lower-case keys and createFromExtension only reads.
 */
package com.calralia.documentconverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What a file extension says about a document: the office import filter that loads it and its
 * document type.
 */
public class DocumentInformation {

    /**
     * Private, so instances exist only as values of the table.
     */
    private DocumentInformation(String filterName, DocumentType documentType) {
        m_filterName = filterName;
        m_documentType = documentType;
    }

    /**
     * Returns null for a null or unknown extension.
     */
    public static DocumentInformation createFromExtension(String extension) {
        // Lower-casing with Locale.ROOT makes "DOCX" find the docx entry in any default locale;
        // since every key is stored lower-case, a mixed-case key added to the table could never be
        // found.
        return (null != extension) ? DOCUMENT_INFORMATIONS.get(extension.toLowerCase(Locale.ROOT)) : null;
    }

    public String getFilterName() {
        return m_filterName;
    }

    public DocumentType getDocumentType() {
        return m_documentType;
    }

    private static void implAdd(DocumentType documentType, String filterName, String... extensions) {
        for (String curExtension : extensions) {
            // Each extension gets its own instance; an extension listed twice would keep only the
            // later filter.
            DOCUMENT_INFORMATIONS.put(curExtension, new DocumentInformation(filterName, documentType));
        }
    }

    /**
     * Static initializers run in textual order, so this field must stay above the static block:
     * with the block first, implAdd would put into a still-null map and class initialization would
     * fail.
     */
    private static final Map<String, DocumentInformation> DOCUMENT_INFORMATIONS = new HashMap<>();

    static {
        implAdd(DocumentType.TEXT_DOCUMENT, "writer8", "odt", "ott");
        implAdd(DocumentType.TEXT_DOCUMENT, "MS Word 2007 XML", "docx", "docm", "dotx");
        implAdd(DocumentType.TEXT_DOCUMENT, "MS Word 97", "doc", "dot");
        implAdd(DocumentType.TEXT_DOCUMENT, "Rich Text Format", "rtf");
        implAdd(DocumentType.TEXT_DOCUMENT, "Text", "txt");
        implAdd(DocumentType.TEXT_DOCUMENT, "HTML (StarWriter)", "htm", "html");
        implAdd(DocumentType.SPREADSHEET_DOCUMENT, "calc8", "ods", "ots");
        implAdd(DocumentType.SPREADSHEET_DOCUMENT, "Calc MS Excel 2007 XML", "xlsx", "xlsm", "xltx");
        implAdd(DocumentType.SPREADSHEET_DOCUMENT, "MS Excel 97", "xls", "xlt");
        implAdd(DocumentType.SPREADSHEET_DOCUMENT, "Text - txt - csv (StarCalc)", "csv");
        implAdd(DocumentType.PRESENTATION_DOCUMENT, "impress8", "odp", "otp");
        implAdd(DocumentType.PRESENTATION_DOCUMENT, "Impress MS PowerPoint 2007 XML", "pptx", "pptm", "potx");
        implAdd(DocumentType.PRESENTATION_DOCUMENT, "MS PowerPoint 97", "ppt", "pot");
        implAdd(DocumentType.IMAGE, "png_Load", "png");
        implAdd(DocumentType.IMAGE, "jpg_Load", "jpg", "jpeg");
        implAdd(DocumentType.IMAGE, "gif_Load", "gif");
        implAdd(DocumentType.IMAGE, "bmp_Load", "bmp");
        implAdd(DocumentType.IMAGE, "tif_Load", "tif", "tiff");
    }

    private final String m_filterName;
    private final DocumentType m_documentType;
}
