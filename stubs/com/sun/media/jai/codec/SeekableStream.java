// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package com.sun.media.jai.codec;

import java.io.InputStream;

/**
 * 画像読み込み用ストリーム.
 */
public abstract class SeekableStream extends InputStream {
}
