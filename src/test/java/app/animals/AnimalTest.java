package app.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimalTest {

    final Animal.Book book;

    public AnimalTest() throws Exception { book = Animal.Book.load(RuntimeEnvironment.getApplication()); }

    @Test public void groupByIdHasNoGroupForEmptyOrUnknownIds() {
        assertNull(book.groupById(""));
        assertNull(book.groupById("fish"));
        assertEquals("Birds", book.groupById("birds").name("en"));
    }

    @Test public void filterSortsByTheShownLanguage() {
        assertEquals("Berguv", book.filter("birds", "", "sv", "").get(0).name("sv"));
        assertEquals("Chicken", book.filter("birds", "", "en", "").get(0).name("en"));
        assertEquals(8, book.filter("mammals", "farm", "ru", " ").size());
    }

    @Test public void extinctWordingFallsBackToThePlainWord() {
        assertEquals("Lived in", book.word("en", "label_lives", true));
        assertEquals("Lives in", book.word("en", "label_lives", false));
        assertEquals("Weight", book.word("en", "label_weight", true));
        assertEquals("It weighed 10 kg.", book.sentence("en", "weight", "10 kg", true));
    }
}
