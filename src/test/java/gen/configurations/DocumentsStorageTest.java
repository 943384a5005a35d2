/*
 * Pins down behaviour of DocumentsStorageLinkedHashSet that code relying on it needs. Saving a
 * document again after an edit that changes its hash does not duplicate it, and equal but distinct
 * documents are both kept. getDocuments hands out a collection that can be iterated while removing
 * from the storage. Removal and clear mark documents invalid, and saving again lifts the mark. The
 * last test covers DocumentHashMap's number parsing, default fallbacks and copy.
 */
package gen.configurations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gen.configurations.documents.Channel;
import gen.configurations.documents.Contact;

import org.junit.jupiter.api.Test;

class DocumentsStorageTest {

    @Test
    void savingAChangedDocumentAgainKeepsOneCopyAndRemoveFindsIt() {
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        Document ch = new Channel();
        ch.setType(Channel.TYPE_CHAN_SETTS);
        ch.setValue(Channel.CHAN_ID, "1");
        s.saveDocument(ch);
        ch.setValue(Channel.CHAN_ID, "7");   // hashCode of a channel follows its id
        // The document is stored under its old hash, yet saving it again leaves one copy rather
        // than adding a second entry.
        s.saveDocument(ch);
        assertEquals(1, s.getDocuments(Channel.TYPE_CHAN_SETTS).size());
        s.removeDocument(ch);
        assertTrue(s.getDocuments(Channel.TYPE_CHAN_SETTS).isEmpty());
        // Removal marks the document invalid; saving it again on the next line clears the mark.
        assertTrue(ch.isInvalid());
        s.saveDocument(ch);
        assertFalse(ch.isInvalid());
    }

    @Test
    void equalDocumentsAreStillTwoDocuments() {
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        s.saveDocument(Contact.newDocument(s, 5, 0));
        // Both calls build documents from the same arguments, yet the storage counts two, so it
        // does not merge them.
        s.saveDocument(Contact.newDocument(s, 5, 0));
        assertEquals(2, s.getDocuments(Contact.TYPE_CONT_SETTS).size());
    }

    @Test
    void getDocumentsReturnsACopyThatMayBeRemovedFromWhileIterating() {
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        for (int i = 1; i <= 3; i++)
            s.saveDocument(Contact.newDocument(s, i, 0));
        // Removing inside this loop does not throw ConcurrentModificationException, because the
        // loop iterates a copy.
        for (Document d : s.getDocuments(Contact.TYPE_CONT_SETTS))
            s.removeDocument(d);
        assertTrue(s.getDocuments(Contact.TYPE_CONT_SETTS).isEmpty());
        // An unknown type yields an empty collection, not null.
        assertTrue(s.getDocuments("no_such_type").isEmpty());
    }

    @Test
    void clearInvalidatesTheDocumentsItHeld() {
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        Document d = Contact.newDocument(s, 1, 0);
        s.saveDocument(d);
        s.clear();
        assertTrue(d.isInvalid());
        assertTrue(s.getDocuments().isEmpty());
    }

    @Test
    void valuesFallBackToTheDefaultWhenAbsentOrNotANumber() {
        Document d = new DocumentHashMap();
        // "x" cannot be parsed as a number, so getValueInt falls back to the default 4.
        d.setValue("n", "x");
        assertEquals(4, d.getValueInt("n", 4));
        assertEquals(4, d.getValueInt("absent", 4));
        d.setValue("n", 12);
        assertEquals(12, d.getValueInt("n", 4));
        assertEquals("def", d.getValueString("absent", "def"));
        Document c = new DocumentHashMap();
        c.copy(d);
        // copy carries the value over, and getValue returns the number 12 in string form.
        assertEquals("12", c.getValue("n"));
    }
}
