/*
 * Declares a public class with no fields or methods.
 */
package tallara.bottom.search2;

public class GGSearchResultUtils {

}
