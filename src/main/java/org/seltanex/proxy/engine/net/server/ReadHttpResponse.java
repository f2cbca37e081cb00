/*
 * Parses an HTTP response read byte by byte from a socket stream, in two steps.
 * readResponseByHeader collects bytes up to the blank line and turns the status line and header
 * lines into a ResponseInfo; readResponseByBody then reads the body as those headers direct, by
 * chunked decoding, by a fixed Content-Length, or up to end of stream. Output goes either to a
 * caller stream, which for chunked bodies receives the raw wire bytes, or to an in-memory buffer
 * whose bytes are stored in the ResponseInfo. Bad framing raises IOException, and a socket error
 * during the header raises ExpireServerConnectException.
 */
package org.seltanex.proxy.engine.net.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;

import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.StringUtil;

/**
 * Responseからヘッダ・BODY解析。
 */
public class ReadHttpResponse {
    // Content-Length.
    private static final String CONTENT_LENGTH = "Content-Length";

    // Transfer-Encoding.
    private static final String TRANSFER_ENCODING = "Transfer-Encoding";

    // chunked.
    private static final String CHUNKED = "chunked";

    // 文字コード.
    private static final String CHARSET = "UTF8";

    // \r\n.
    private static final byte[] ENTER = new byte[] {
            String.valueOf('\r').getBytes()[0],
            String.valueOf('\n').getBytes()[0] };

    // header終端の\r\n\r\n.
    private static final byte[] END_HEADER = new byte[] {
            String.valueOf('\r').getBytes()[0],
            String.valueOf('\n').getBytes()[0],
            String.valueOf('\r').getBytes()[0],
            String.valueOf('\n').getBytes()[0] };

    // new禁止.
    private ReadHttpResponse() {
    }

    /**
         * ヘッダ部分を読み込み.
         *
         * @param in
         *            [ヘッダからBODYまで]の情報が格納されたストリームデータを設定します.
         *
         * @return ResponseInfo 解析されたヘッダ情報が返されます.
         * @exception Exception
         */
    public final static ResponseInfo readResponseByHeader(
            InputStream in) throws Exception {
        try {
            // endPoint counts how many bytes of the CR LF CR LF terminator have matched in a row;
            // a non-matching byte resets it to zero.
            int endPoint = 0;
            int endHeaderLen = END_HEADER.length;
            int d;
            ArrayBinary buf = new ArrayBinary();
            for (;;) {
                // バイナリ読み込み.
                d = in.read();
                // EOFの場合は処理を抜けるが、読み込まれたデータがない場合はnullを返す.
                if (d <= -1) {
                    // End of stream before any byte returns null; with some bytes read, the
                    // partial header is parsed as it is.
                    if (buf.length() <= 0) {
                        return null;
                    }
                    return convertHttpdHeader(buf.getRawBinary(), buf.length());
                }
                // byteにキャスト.
                d = (d & 0xff);
                // 【重要】このコーディングが超高負荷である場合があるので注意こと.
                buf.write(d);
                // Example: for 'HTTP/1.1 200 OK\r\n\r\n' the last four bytes move endPoint through
                // 1, 2, 3, 4, and at 4 the buffered bytes, terminator included, are parsed.
                if (d == (END_HEADER[endPoint] & 0xff)) {
                    endPoint++;
                    if (endPoint >= endHeaderLen) {
                        if (buf.length() <= 0) {
                            return null;
                        }
                        return convertHttpdHeader(buf.getRawBinary(), buf.length());
                    }
                } else {
                    endPoint = 0;
                }
            }
        } catch (SocketException se) {
            // Socket errors become ExpireServerConnectException; other IOExceptions pass through
            // unchanged.
            throw new ExpireServerConnectException(
                    "ヘッダ受信時にエラーが発生しました");
        }
    }

    /**
         * ヘッダ情報の解析後、BODYを読み込み.
         *
         * @param out
         *            出力OutputStreamを設定します.
         * @param res
         *            対象のレスポンス情報を設定します. 格納対象のヘッダ情報にBODYデータが、byte形式で格納されます.
         * @param in
         *            データが読み込めるInputStreamを設定します.
         * @exception Exception
         */
    public final static void readResponseByBody(
            OutputStream out, ResponseInfo res, InputStream in) throws Exception {
        // RAW出力の場合は「true」.
        boolean rawMode = true;
        // Only a ByteArrayOutputStream selects decoded mode, where the body ends up in res; any
        // other stream gets chunked data relayed in wire form.
        if (out instanceof ByteArrayOutputStream) {
            rawMode = false;
        }

        // Transfer-Encodingヘッダが付いてる場合.
        if (res.headerSize(TRANSFER_ENCODING) >= 1) {
            // With several Transfer-Encoding values only the last is checked and it must be
            // chunked; e.g. 'gzip, chunked' is stored as two values by convertHttpHeader and
            // passes.
            String s = res.getHeader(TRANSFER_ENCODING, res.headerSize(TRANSFER_ENCODING) - 1);
            // Transfer-Encodingヘッダの最後が[chunked]以外は不正.
            if (!CHUNKED.equalsIgnoreCase(s)) {
                throw new IOException("不正な[" + TRANSFER_ENCODING
                        + "=" + s + "]を検出しました");
            }
            // 通常のChunked処理.
            if (rawMode) {
                readBodyByChunkedToRaw(out, in);
            } else {
                readBodyByChunked(out, in);
            }
        }
        // Content-Lengthヘッダが付いてる場合.
        else if (res.headerSize(CONTENT_LENGTH) == 1) {
            // Content-Length is used only when exactly one value is present; a repeated header
            // falls through to reading until end of stream.
            String s = res.getHeader(CONTENT_LENGTH, 0);
            // Content-Lengthの長さが不正.
            if (s == null || s.length() <= 0) {
                throw new IOException("不正な[" + CONTENT_LENGTH + "]を検出しました");
            }
            // データがある場合.
            int contentLength = Integer.parseInt(s);
            // A non-numeric value makes parseInt throw NumberFormatException; a negative one is
            // rejected here, and zero means there is no body to read.
            if (contentLength <= -1) {
                throw new IOException("受信データ長[" + contentLength
                        + "]は不正です");
            }
            if (contentLength == 0) {
                return;
            }
            readBodyByLength(out, contentLength, in);
        }
        // IO上追加のデータがある場合.
        else {
            // Content-Lengthでデータ長の指定がない場合.
            readBodyByNoSetting(out, in);
        }

        // RAW以外の出力で分割して出力されてる場合.
        if (rawMode == false) {
            // Decoded mode copies the gathered bytes into res and closes the buffer stream.
            byte[] b = ((ByteArrayOutputStream) out).toByteArray();
            res.setBody(b);
            out.close();
            out = null;
        }
    }

    /**
         * Chunked形式で取得.
         *
         * @param out
         *            出力OutputStreamを設定します.
         * @param in データが読み込めるInputStreamを設定します.
         *
         * @exception Exception
         */
    private final static void readBodyByChunked(OutputStream out, InputStream in) throws Exception {
        // チャンクデータ長(未取得の場合は-1).
        int len = -1; 
        // \r\n座標.
        int enterPos = 0;
        // ch座標.
        int pos = 0;
        // 読み込み位置.
        int cnt = 0;
        // 16進数値設定用.
        byte[] buf = new byte[32];
        // State: len is -1 while a size line is read into buf, else the byte count of the current
        // chunk; pos indexes buf or counts chunk bytes; enterPos tracks the CR LF match.
        int d;
        String chLen;
        // チャンク読み込み処理.
        for (;;) {
            // inputStreamから1バイトを読み込み.
            d = in.read();
            // EOFの場合は例外.
            if (d <= -1) {
                throw new IOException("不正なchunked終端を検出しました(" + len + ")");
            }
            // byteにキャスト.
            d = (d & 0xff);
            cnt++;
            // チャンクデータ長が取得されてない場合.
            if (len == -1) {
                // 改行データが出るまで繰り返し.
                if (d == (ENTER[enterPos] & 0xFF)) {
                    if (++enterPos >= ENTER.length) {
                        // Example '5\r\nhello\r\n0\r\n\r\n': '5' fills buf, CRLF sets len to 5,
                        // 'hello' is written, the CRLF after it arrives with pos 0 and is skipped,
                        // then '0' with CRLF gives len 0.
                        if (pos > 0) {
                            chLen = new String(buf, 0, pos, CHARSET);
                            len = convertChunkedDataLength(chLen);
                            // Size zero ends the body: up to two more bytes, the closing CRLF, are
                            // read and dropped, and end of stream there also ends quietly.
                            if (len == 0) {
                                // 終端の改行を読み飛ばす(切断された場合も終了).
                                enterPos = pos = 0;
                                for (;;) {
                                    if (in.read() <= -1 || ++pos >= ENTER.length) {
                                        return;
                                    }
                                }
                            }
                            pos = 0;
                            enterPos = 0;
                        } else {
                            // A CRLF with no digits is the line end after chunk data, so it is
                            // only consumed.
                            enterPos = 0;
                        }
                    }
                } else {
                    // 改行が見つかる前に非改行タグが見つかれば例外.
                    if (enterPos >= 1) {
                        // A CR not followed by LF is malformed.
                        throw new IOException("不正なchunkedデータを検出しました");
                    }
                    // A size line over 32 bytes is refused; characters other than hex digits, such
                    // as a ';' extension, reach parseInt and fail there.
                    if (pos >= buf.length) {
                        throw new IOException("不正なchunkedデータを検出しました");
                    }
                    buf[pos++] = (byte)d;
                }
            }
            // チャンクデータ読み込み中の場合.
            else {
                // Chunk payload is written as decoded body; when pos reaches len the parser
                // returns to size-line mode.
                out.write(d);
                // 読み込んだ長さが指定長に達した場合.
                if (len <= ++pos) {
                    len = -1;
                    pos = 0;
                    enterPos = 0;
                }
            }
        }
    }

    /**
         * Chunked形式で取得.
         *
         * @param out
         *            出力OutputStreamを設定します.
         * @param in データが読み込めるInputStreamを設定します.
         *
         * @exception Exception
         */
    private final static void readBodyByChunkedToRaw(OutputStream out, InputStream in) throws Exception {
        // チャンクデータ長(未取得の場合は-1).
        int len = -1; 
        // \r\n座標.
        int enterPos = 0;
        // ch座標.
        int pos = 0;
        // 読み込み位置.
        int cnt = 0;
        // 16進数値設定用.
        byte[] buf = new byte[32];
        // Same state machine as readBodyByChunked, but every byte read, size lines and CRLFs
        // included, is written to out, so the chunked framing is passed on unchanged while still
        // parsed to find its end.
        int d;
        String chLen;
        // チャンク読み込み処理.
        for (;;) {
            // inputStreamから1バイトを読み込み.
            d = in.read();
            // EOFの場合は例外.
            if (d <= -1) {
                throw new IOException("不正なchunked終端を検出しました(" + len + ")");
            }
            // byteにキャスト.
            d = (d & 0xff);
            cnt++;
            out.write(d);
            // チャンクデータ長が取得されてない場合.
            if (len == -1) {
                // 改行データが出るまで繰り返し.
                if (d == (ENTER[enterPos] & 0xFF)) {
                    if (++enterPos >= ENTER.length) {
                        if (pos > 0) {
                            chLen = new String(buf, 0, pos, CHARSET);
                            len = convertChunkedDataLength(chLen);
                            if (len == 0) {
                                // 終端の改行を出力する(切断された場合も終了).
                                enterPos = pos = 0;
                                // The final CRLF is copied too, so the receiver gets a complete
                                // chunked ending; end of stream stops early.
                                for (;;) {
                                    d = in.read();
                                    if (d <= -1) {
                                        return;
                                    }
                                    d = (d & 0xff);
                                    pos++;
                                    out.write(d);
                                    if (pos >= ENTER.length) {
                                        return;
                                    }
                                }
                            }
                            pos = 0;
                            enterPos = 0;
                        } else {
                            enterPos = 0;
                        }
                    }
                } else {
                    // 改行が見つかる前に非改行タグが見つかれば例外.
                    if (enterPos >= 1) {
                        throw new IOException("不正なchunkedデータを検出しました");
                    }
                    if (pos >= buf.length) {
                        throw new IOException("不正なchunkedデータを検出しました");
                    }
                    buf[pos++] = (byte)d;
                }
            }
            // チャンクデータ読み込み中の場合.
            else {
                // 読み込んだ長さが指定長に達した場合.
                if (len <= ++pos) {
                    // Payload bytes were already written above; reaching len only switches back to
                    // size-line mode.
                    len = -1;
                    pos = 0;
                    enterPos = 0;
                }
            }
        }
    }

    /**
         * Content-Lengthのデータ長でデータを切り出す.
         *
         * @param out
         *            出力OutputStreamを設定します.
         * @param contentLength
         *            Content-Lengthデータ長を設定します.
         * @param in データが読み込めるInputStreamを設定します.
         *
         * @exception Exception
         */
    private final static void readBodyByLength(OutputStream out, int contentLength, InputStream in) throws Exception {
        int d;
        // Copies exactly contentLength bytes, e.g. 'Content-Length: 3' stops after the third byte
        // and leaves later bytes unread on the stream.
        int pnt = 0;
        // バイナリ読み込み.
        for (;;) {
            d = in.read();
            if (d <= -1) {
                // ボディの途中で切断された場合は例外(ボディの無いHEADや304の応答はそのまま終了).
                if (pnt > 0) {
                    throw new IOException("受信データ長[" + contentLength + "]の途中で切断されました(" + pnt + ")");
                }
                return;
            }
            out.write(d);
            // Content-Length分データを読み込んだ場合.
            if (contentLength <= ++pnt) {
                return;
            }
        }
    }

    /**
         * Content-Lengthでのデータ長設定のない場合のBODYを読み込み.
         *
         * @param out
         *            出力OutputStreamを設定します.
         * @param in データが読み込めるInputStreamを設定します.
         *
         * @exception Exception
         */
    private final static void readBodyByNoSetting(OutputStream out, InputStream in) throws Exception {
        // With no length given, the body runs to end of stream, so this returns only when the
        // sender closes its side; a socket read timeout surfaces as SocketTimeoutException.
        int d;
        int pnt = 0;
        // バイナリ読み込み.
        for (;;) {
            d = in.read();
            if (d <= -1) {
                return;
            }
            out.write(d);
            pnt++;
        }
    }

    /**
         * チャンクデータ長を変換.
         *
         * @param s
         *            入力文字を設定します.
         * @return int データの長さが返されます.
         * @exception Exception
         */
    private final static int convertChunkedDataLength(String s)
            throws Exception {
        try {
            // Size lines are hexadecimal, e.g. '1a' gives 26 and '0' marks the last chunk; a parse
            // failure is rethrown as IOException carrying the text and a byte rendering from
            // AnalysisUtil.
            return Integer.parseInt(s, 16);
        } catch (Exception e) {
            if (s != null && s.length() > 0) {
                throw new IOException("不正なchunkedヘッダ数値[" + AnalysisUtil.toStringByBinary(s.getBytes()) + "-(" + s + ")]を検出しました");
            } else {
                throw new IOException("不正なchunkedヘッダ数値を検出しました");
            }
        }
    }

    /**
         * httpヘッダを出力。
         *
         * @param binary
         *            解析対象のバイナリを設定します.
         * @param endPos
         *            解析の最終数を設定します.
         *
         * @return
         *            解析結果のレスポンス情報が返されます.
         * @exception Exception
         */
    private final static ResponseInfo convertHttpdHeader(
            byte[] binary, int endPos) throws Exception {
        // Splits binary up to endPos into CRLF-separated lines: the first is the status line, the
        // rest are header lines.
        ResponseInfo ret = new ResponseInfo();

        // \nなどの位置を設定.
        int p;
        // 開始位置.
        int b = 0;
        // 行情報読み込み時のカウント.
        int line = 0;
        int enterLen = ENTER.length;
        for (;;) {
            // 改行位置を取得.
            p = AnalysisUtil.binaryIndexOf(binary, ENTER, b, endPos);
            if (p == -1) {
                // バイナリが解析しきった場合.
                if (b >= endPos) {
                    return ret;
                }
                // 最後の行の場合.
                p = endPos;
            }

            // １ブロック文の文字列を取得.
            String one = new String(binary, b, p - b, CHARSET);
            // 次ブロック開始位置.
            b = p + enterLen;
            // 解析開始.
            if (line == 0) {
                // 最初のHTTP通常情報を格納.
                convertResultStateAndVersion(ret, one);
            } else {
                // ヘッダ情報を格納.
                convertHttpHeader(ret, one);
            }
            // 次の行が存在しない場合.
            if (p >= endPos) {
                return ret;
            }
            line++;
        }
    }

    /**
         * 結果行からステータスコード・Versionへ変換.
         *
         * @param out 出力先を設定します.
         * @param oneLine 解析する情報を設定します.
         */
    private final static void convertResultStateAndVersion(
            ResponseInfo out, String oneLine) {
        // Example: 'HTTP/1.1 404 Not Found' gives version 'HTTP/1.1', state '404' and message 'Not
        // Found', since only the first two spaces split; for 'HTTP/1.1 204' a space is appended
        // and the message becomes empty.
        int pos1 = oneLine.indexOf(" ");
        int pos2 = oneLine.indexOf(" ", pos1 + 1);
        // 理由句が無い場合.
        if (pos2 <= -1) {
            oneLine = oneLine + " ";
            pos2 = oneLine.length() - 1;
        }
        String version = oneLine.substring(0, pos1);
        String state = oneLine.substring(pos1 + 1, pos2);
        String stateMessage = oneLine.substring(pos2 + 1, oneLine.length());
        out.setVersion(version.trim());
        out.setState(state.trim());
        out.setStateMessage(stateMessage.trim());
    }

    /**
         * HTTPヘッダを変換.
         *
         * @param out 出力先を設定します.
         * @param oneLine 解析する情報を設定します.
         */
    private final static void convertHttpHeader(
            ResponseInfo out, String oneLine) {
        // Splits at the first colon only, so values holding colons, such as times, stay whole; a
        // line without a colon is skipped.
        int p = oneLine.indexOf(":");
        if (p == -1) {
            return;
        }
        String key = oneLine.substring(0, p).trim();
        oneLine = oneLine.substring(p + 1, oneLine.length());
        if (oneLine != null && (oneLine = oneLine.trim()).length() > 0) {
            // Keys containing these substrings, e.g. Date or Last-Modified, are matched
            // case-sensitively and stored whole with putHeader, since date values hold a comma
            // that must not split them.
            if (key.indexOf("User-Agent") != -1 ||
                key.indexOf("Modified") != -1 ||
                key.indexOf("Date") != -1) {
                out.putHeader(key, oneLine);
                return;
            }
            // Set-Cookieは1行を1つの値とする.
            if ("Set-Cookie".equalsIgnoreCase(key)) {
                out.addHeader(key, oneLine);
                return;
            }
            // Other comma lists become separate values, e.g. 'no-cache, no-store' adds 'no-cache'
            // and 'no-store' under one key, with empty items dropped.
            if (oneLine.indexOf(",") != -1) {
                // カンマ区切りの値は、それぞれを1つの値とする(出力時は", "で1行に戻す).
                ArrayList<String> lst = StringUtil.cutString(oneLine, ",");
                int len = lst.size();
                String o;
                for (int i = 0; i < len; i++) {
                    o = lst.get(i).trim();
                    if (o.length() > 0) {
                        out.addHeader(key, o);
                    }
                }
            } else {
                oneLine = oneLine.trim();
                if (oneLine.length() > 0) {
                    out.addHeader(key, oneLine);
                }
            }
        } else {
            // A header with an empty value is kept as its key with a null value.
            out.addHeader(key, null);
        }
    }
}
