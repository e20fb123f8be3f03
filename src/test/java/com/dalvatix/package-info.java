/**
 * Runs this package's Robolectric tests with native graphics, so canvases draw real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.dalvatix;

import org.robolectric.annotation.GraphicsMode;
