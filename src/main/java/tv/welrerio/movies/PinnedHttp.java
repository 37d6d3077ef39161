/*
 * Performs HTTP/1.1 requests over TLS sockets to port 443, writing the request head by hand and
 * parsing the status line, headers and body framing itself. request resolves the host, refuses it
 * unless every address passes NetPolicy.publicAddress, connects, and follows at most three
 * redirects. The caller gets a Response whose body is bounded by Content-Length or chunked
 * framing. Keep-alive sockets are shared through a static pool of at most eight, guarded by the
 * class lock: request takes one per host and Response.close hands it back. A bodiless request that
 * fails on a pooled socket is retried once.
 */
package tv.welrerio.movies;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PinnedHttp{
/**
 * Idle sockets older than IDLE_MS are dropped lazily by take, not by a timer; the deque is kept
 * oldest first.
 */
private static final long IDLE_MS=15000;private static final Deque<Idle>pool=new ArrayDeque<>();
/**
 * The buffered stream travels with its socket because bytes already buffered belong to that
 * connection; t is the moment the socket was pooled.
 */
private static final class Idle{final String host;final Socket s;final BufferedInputStream in;final long t=System.currentTimeMillis();Idle(String h,Socket s,BufferedInputStream i){host=h;this.s=s;in=i;}}
/**
 * Scans from the oldest entry, closing and removing expired or closed sockets on the way, and
 * hands out the first one whose host matches exactly; null means the caller must connect anew.
 */
private static synchronized Idle take(String host){long now=System.currentTimeMillis();Iterator<Idle>it=pool.iterator();while(it.hasNext()){Idle c=it.next();if(now-c.t>IDLE_MS||c.s.isClosed()){it.remove();closeSocket(c.s);continue;}if(c.host.equals(host)){it.remove();return c;}}return null;}
/**
 * With eight sockets already pooled, the oldest is closed first, so the pool never holds more than
 * eight.
 */
private static synchronized void recycle(String host,Socket s,BufferedInputStream in){while(pool.size()>=8)closeSocket(pool.removeFirst().s);pool.addLast(new Idle(host,s,in));}
public static synchronized void closeMediaConnections(){while(!pool.isEmpty())closeSocket(pool.removeFirst().s);}
private static void closeSocket(Socket s){try{s.close();}catch(IOException ignored){}}

/**
 * status, uri and headers are the final response after redirects; in and reusable are set by
 * request after construction and decide what close does with the socket.
 */
public static final class Response implements AutoCloseable{public final int status;public final URI uri;public final Map<String,String>headers;public final InputStream body;private final Socket socket;private BufferedInputStream in;private boolean closed=false;private boolean reusable=false;Response(int status,URI uri,Map<String,String>headers,InputStream body,Socket socket){this.status=status;this.uri=uri;this.headers=headers;this.body=body;this.socket=socket;}
/**
 * Names are matched in lower case because request stores them lowered; a missing header yields an
 * empty string rather than null.
 */
public String header(String name){String v=headers.get(name.toLowerCase(Locale.ROOT));return v==null?"":v;}
public byte[]bytes(int max)throws IOException{return bytes(max,20000);}
/**
 * The deadline is checked only after each read returns, so one stalled read is bounded by the
 * socket timeout instead; the size check runs before writing, so exactly max bytes are accepted
 * and one more throws.
 */
public byte[]bytes(int max,int timeoutMs)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[8192];int n;long deadline=System.nanoTime()+(long)timeoutMs*1_000_000L;while((n=body.read(b))!=-1){if(System.nanoTime()>deadline)throw new IOException("响应读取超时");if(o.size()+n>max)throw new IOException("响应超过容量限制");o.write(b,0,n);}return o.toByteArray();}
// the socket goes back to the pool only when the body was read to its end and nothing extra is buffered
@Override public synchronized void close(){if(closed)return;closed=true;boolean done=(body instanceof Limited&&((Limited)body).left==0)||(body instanceof Chunked&&((Chunked)body).end);try{if(reusable&&done&&in.available()==0){recycle(uri.getHost(),socket,in);return;}}catch(IOException ignored){}closeSocket(socket);}}

/**
 * Stops at the declared length without touching the stream beyond it, so a following response on
 * the same connection stays intact.
 */
static final class Limited extends InputStream{final InputStream in;long left;Limited(InputStream i,long l){in=i;left=l;}
 /**
  * An early end of stream throws instead of returning -1, so a cut-off body is never taken for a
  * complete one.
  */
 @Override public int read()throws IOException{if(left==0)return -1;int v=in.read();if(v<0)throw new EOFException();left--;return v;}
 @Override public int read(byte[]b,int o,int l)throws IOException{if(left==0)return -1;int n=in.read(b,o,(int)Math.min(left,l));if(n<0)throw new EOFException();left-=n;return n;}}

/**
 * Both send a keep-alive GET with an optional Range header and the default 6000 ms connect and
 * 10000 ms read timeouts.
 */
public static Response get(String url,String range)throws Exception{return request(url,"GET",null,range,true);}public static Response media(String url,String range)throws Exception{return request(url,"GET",null,range,true);}
/**
 * Posts are never pooled and are never retried or redirected, because their body could otherwise
 * be sent twice.
 */
public static Response post(String url,byte[]body)throws Exception{return request(url,"POST",body,null,false);}
public static Response image(String url)throws Exception{return request(url,"GET",null,null,true,4000,8000);}
private static Response request(String url,String method,byte[]body,String range,boolean reusable)throws Exception{return request(url,method,body,range,reusable,6000,10000);}
private static Response request(String url,String method,byte[]body,String range,boolean reusable,int connectMs,int readMs)throws Exception{
 if(!NetPolicy.range(range))throw new IOException("Range格式错误");URI uri=NetPolicy.https(url);boolean retried=false;
 // The counter grows only on redirects, so a fourth 3xx leaves the loop; the stale-connection
 // retry reenters without counting.
 for(int redirect=0;redirect<=3;){
  Idle pooled=reusable?take(uri.getHost()):null;
  Socket plain=null;SSLSocket socket=null;BufferedInputStream in=null;
  try{
   if(pooled==null){
    InetAddress[] addresses=InetAddress.getAllByName(uri.getHost());
    if(addresses.length==0)throw new IOException("域名无法解析");
    // One non-public address rejects the whole host before any connection is tried.
    for(InetAddress a:addresses)if(!NetPolicy.publicAddress(a))throw new IOException("服务地址未通过公网检查");long deadline=System.currentTimeMillis()+connectMs;
    // All addresses share one connect deadline; each attempt gets the time left, but at least 1
    // ms, and the loop stops at the first success.
    for(InetAddress a:addresses){plain=new Socket();try{plain.connect(new InetSocketAddress(a,443),(int)Math.max(1,deadline-System.currentTimeMillis()));break;}catch(IOException ignored){plain.close();plain=null;if(System.currentTimeMillis()>=deadline)break;}}
    // plain is cleared once wrapped, since closing the TLS socket also closes it; hostname
    // verification and SNI use the URI host, and the explicit handshake makes TLS failures surface
    // here.
    if(plain==null)throw new IOException("服务连接失败");plain.setSoTimeout(readMs);socket=(SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(plain,uri.getHost(),443,true);plain=null;SSLParameters p=socket.getSSLParameters();p.setEndpointIdentificationAlgorithm("HTTPS");p.setServerNames(Collections.singletonList(new SNIHostName(uri.getHost())));socket.setSSLParameters(p);socket.setSoTimeout(readMs);socket.startHandshake();in=new BufferedInputStream(socket.getInputStream(),65536);
   }else{socket=(SSLSocket)pooled.s;in=pooled.in;}socket.setSoTimeout(readMs);
   // Accept-Encoding identity matches the later refusal of compressed bodies.
   StringBuilder head=new StringBuilder().append(method).append(" ").append(NetPolicy.target(uri)).append(" HTTP/1.1\r\n").append("Host: ").append(uri.getHost()).append("\r\n").append("User-Agent: WelrerioMovies-Native/0.10.1\r\nAccept: */*\r\nAccept-Encoding: identity\r\n").append("Connection: ").append(reusable?"keep-alive":"close").append("\r\n");
   if(range!=null)head.append("Range: ").append(range).append("\r\n");if(body!=null)head.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ").append(body.length).append("\r\n");head.append("\r\n");OutputStream o=socket.getOutputStream();o.write(head.toString().getBytes(StandardCharsets.US_ASCII));if(body!=null)o.write(body);o.flush();
   // For example "HTTP/1.1 206 Partial Content" splits into three parts and gives code 206. Header
   // lines count against a 32768-character total that includes the status line; a repeated name
   // keeps its last value.
   String status=line(in);String[]parts=status.split(" ",3);if(parts.length<2||!parts[0].startsWith("HTTP/1."))throw new IOException("HTTP响应无效");int code=Integer.parseInt(parts[1]);Map<String,String>headers=new LinkedHashMap<>();int total=status.length();for(String h;!(h=line(in)).isEmpty();){total+=h.length();if(total>32768)throw new IOException("响应头过长");int c=h.indexOf(':');if(c<1)throw new IOException("HTTP响应头无效");String name=h.substring(0,c).toLowerCase(Locale.ROOT);if(!name.matches("[a-z0-9-]+"))throw new IOException("HTTP响应头无效");headers.put(name,h.substring(c+1).trim());}
   // A 3xx without Location is returned to the caller as is; the location is resolved against the
   // current URI and its socket is closed, not pooled.
   if(code>=300&&code<400&&headers.containsKey("location")){socket.close();if(body!=null)throw new IOException("账号请求不接受重定向");uri=NetPolicy.https(uri.resolve(headers.get("location")).toString());redirect++;continue;}
   // Chunked framing takes precedence over Content-Length; with neither, the body runs until the
   // connection closes and the socket is never reusable.
   String encoding=headers.get("content-encoding");if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))throw new IOException("压缩响应不受支持");InputStream out;String te=headers.get("transfer-encoding");if(te!=null){if(!te.equalsIgnoreCase("chunked"))throw new IOException("传输编码不受支持");out=new Chunked(in);}else if(headers.containsKey("content-length")){long n=Long.parseLong(headers.get("content-length"));if(n<0)throw new IOException("响应长度无效");out=new Limited(in,n);}else out=in;Response response=new Response(code,uri,headers,out,socket);response.in=in;response.reusable=reusable&&parts[0].equals("HTTP/1.1")&&!headers.getOrDefault("connection","").toLowerCase(Locale.ROOT).contains("close")&&(out instanceof Limited||out instanceof Chunked);return response;
  }catch(Exception failure){if(socket!=null)try{socket.close();}catch(IOException ignored){}else if(plain!=null)try{plain.close();}catch(IOException ignored){}else if(pooled!=null)try{pooled.s.close();}catch(IOException ignored){}
   // a pooled connection may have gone stale; such a request is retried once
   if(pooled!=null&&!retried&&body==null){retried=true;continue;}throw failure;}
 }throw new IOException("媒体跳转次数过多");}
/**
 * next first consumes the CRLF after the previous chunk's data, then reads the size while ignoring
 * extensions after a semicolon, so "1a;x=y" gives 26. A zero size skips up to 32 trailer lines and
 * marks the end.
 */
static final class Chunked extends InputStream{final InputStream in;long left=0;boolean end=false,tail=false;Chunked(InputStream in){this.in=in;}void next()throws IOException{if(tail){if(in.read()!=13||in.read()!=10)throw new IOException("分块响应无效");tail=false;}String l=line(in).split(";",2)[0];if(!l.matches("[0-9a-fA-F]{1,12}"))throw new IOException("分块响应无效");left=Long.parseLong(l,16);if(left==0){int lines=0;for(String h;!(h=line(in)).isEmpty();)if(++lines>32)throw new IOException("分块结束头过长");end=true;}}
 @Override public int read()throws IOException{byte[]b=new byte[1];return read(b,0,1)<0?-1:(b[0]&255);}
 /**
  * end is set only when a read after the last chunk meets the zero-size chunk, so a body counts as
  * finished for pooling only after a read has returned -1.
  */
 @Override public int read(byte[]b,int o,int l)throws IOException{if(end)return -1;if(left==0)next();if(end)return -1;int n=in.read(b,o,(int)Math.min(left,l));if(n<0)throw new EOFException();left-=n;if(left==0)tail=true;return n;}}
/**
 * Reads byte by byte so nothing past the line is consumed; the line must end in CRLF and may not
 * contain a zero byte or grow past about 8 KB, and ISO-8859-1 maps each byte to one char.
 */
static String line(InputStream in)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();for(;;){int v=in.read();if(v==-1)throw new EOFException("连接提前关闭");if(v=='\n'){byte[]b=o.toByteArray();if(b.length==0||b[b.length-1]!='\r')throw new IOException("响应行结束符无效");return new String(b,0,b.length-1,StandardCharsets.ISO_8859_1);}if(o.size()>8192||v==0)throw new IOException("响应行无效");o.write(v);}}
}
