/*
 * Describes a source of home URLs and whether a home exists.
 */
package jalvotra;

import java.net.URL;

interface Home {

  URL getHome();

  URL jPackageHome();

  boolean hasHome();
}
