/*
 * Four document families; forEach hands each constant to the consumer in declaration order, as
 * values() returns them.
 */
package com.calralia.documentconverter;

import java.util.function.Consumer;

/**
 * Document families the statistics are kept for.
 */
public enum DocumentType {
    TEXT_DOCUMENT, SPREADSHEET_DOCUMENT, PRESENTATION_DOCUMENT, IMAGE;

    public static void forEach(Consumer<DocumentType> consumer) {
        for (DocumentType curDocumentType : values()) {
            consumer.accept(curDocumentType);
        }
    }
}
