package cn.selvalio.ufile;

/**
 * UFile 请求的应答
 */
public class UFileResponse {
}
