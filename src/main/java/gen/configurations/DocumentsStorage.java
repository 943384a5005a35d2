package gen.configurations;

import java.util.Set;

/**
 * Хранилище документов конфигурации.
 */
public interface DocumentsStorage {

    /**
     * @return новый упорядоченный набор сохранённых документов этого типа, не null
     */
    Set<Document> getDocuments(String type);

    /**
     * @return новый упорядоченный набор всех сохранённых документов
     */
    Set<Document> getDocuments();

    /**
     * Сохраняет документ один раз: повторное сохранение, даже после изменения значений, не создаёт копию.
     */
    void saveDocument(Document doc);

    void removeDocument(Document doc);

    void clear();
}
