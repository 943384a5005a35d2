/*
 * Keeps documents in save order and returns a new set on every read, so callers can filter or
 * remove from the result without changing the storage. Save, remove and clear also keep the
 * invalid flag of DocumentHashMap documents up to date.
 */
package gen.configurations;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Хранилище документов на LinkedHashSet: документы хранятся в порядке сохранения.
 * Документ ищется по ссылке, так как hashCode документов зависит от их идентификаторов.
 */
public class DocumentsStorageLinkedHashSet implements DocumentsStorage {

    private final Set<Document> documents = new LinkedHashSet<>();

    @Override
    public Set<Document> getDocuments(String type) {
        // Documents with a null type never match, and a null type argument throws.
        Set<Document> ret = new LinkedHashSet<>();
        for (Document d : documents) {
            if (type.equals(d.getType())) {
                ret.add(d);
            }
        }
        return ret;
    }

    @Override
    public Set<Document> getDocuments() {
        return new LinkedHashSet<>(documents);
    }

    @Override
    public void saveDocument(Document doc) {
        if (null == doc) {
            return;
        }
        // The flag is reset even for a document that is already stored, so saving a removed
        // document again makes it valid.
        setInvalid(doc, false);
        // A linear scan by reference, so a duplicate is rejected by identity whatever its equals
        // does.
        for (Document d : documents) {
            if (d == doc) {
                return;
            }
        }
        documents.add(doc);
    }

    @Override
    public void removeDocument(Document doc) {
        // The flag is set only if something was actually removed; an unknown document keeps its
        // flag.
        if (documents.removeIf(d -> d == doc)) {
            setInvalid(doc, true);
        }
    }

    @Override
    public void clear() {
        // Every document is flagged before the set is emptied.
        documents.forEach(d -> setInvalid(d, true));
        documents.clear();
    }

    private static void setInvalid(Document doc, boolean invalid) {
        if (doc instanceof DocumentHashMap) {
            ((DocumentHashMap) doc).invalid = invalid;
        }
    }
}
