package example.t5.pages;

/**
 * The page of example.TapestryApp; its template is Index.tml in the web app dir.
 */
public class Index {
}
