/*
 * Inherits all drawing, scheduling and cleanup from PhotoWidget unchanged, as a separately
 * registrable provider class.
 */
package widget.photofree;

public class PhotoWidget4x4 extends PhotoWidget {
}
