package com.calralia.documentconverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What a file extension says about a document: the office import filter that loads it and its
 * document type.
 */
public class DocumentInformation {

    private DocumentInformation(String filterName, DocumentType documentType) {
        m_filterName = filterName;
        m_documentType = documentType;
    }

    /**
     * Returns null for a null or unknown extension.
     */
    public static DocumentInformation createFromExtension(String extension) {
        return (null != extension) ? DOCUMENT_INFORMATIONS.get(extension.toLowerCase(Locale.ROOT)) : null;
    }

    public String getFilterName() {
        return m_filterName;
    }

    public DocumentType getDocumentType() {
        return m_documentType;
    }

    private static void add(DocumentType documentType, String filterName, String... extensions) {
        for (String curExtension : extensions) {
            DOCUMENT_INFORMATIONS.put(curExtension, new DocumentInformation(filterName, documentType));
        }
    }

    private static final Map<String, DocumentInformation> DOCUMENT_INFORMATIONS = new HashMap<>();

    static {
        add(DocumentType.TEXT_DOCUMENT, "writer8", "odt", "ott");
        add(DocumentType.TEXT_DOCUMENT, "MS Word 2007 XML", "docx", "docm", "dotx");
        add(DocumentType.TEXT_DOCUMENT, "MS Word 97", "doc", "dot");
        add(DocumentType.TEXT_DOCUMENT, "Rich Text Format", "rtf");
        add(DocumentType.TEXT_DOCUMENT, "Text", "txt");
        add(DocumentType.TEXT_DOCUMENT, "HTML (StarWriter)", "htm", "html");
        add(DocumentType.SPREADSHEET_DOCUMENT, "calc8", "ods", "ots");
        add(DocumentType.SPREADSHEET_DOCUMENT, "Calc MS Excel 2007 XML", "xlsx", "xlsm", "xltx");
        add(DocumentType.SPREADSHEET_DOCUMENT, "MS Excel 97", "xls", "xlt");
        add(DocumentType.SPREADSHEET_DOCUMENT, "Text - txt - csv (StarCalc)", "csv");
        add(DocumentType.PRESENTATION_DOCUMENT, "impress8", "odp", "otp");
        add(DocumentType.PRESENTATION_DOCUMENT, "Impress MS PowerPoint 2007 XML", "pptx", "pptm", "potx");
        add(DocumentType.PRESENTATION_DOCUMENT, "MS PowerPoint 97", "ppt", "pot");
        add(DocumentType.IMAGE, "png_Load", "png");
        add(DocumentType.IMAGE, "jpg_Load", "jpg", "jpeg");
        add(DocumentType.IMAGE, "gif_Load", "gif");
        add(DocumentType.IMAGE, "bmp_Load", "bmp");
        add(DocumentType.IMAGE, "tif_Load", "tif", "tiff");
    }

    private final String m_filterName;
    private final DocumentType m_documentType;
}
