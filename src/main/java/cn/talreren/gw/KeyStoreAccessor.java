package cn.talreren.gw;

import cn.talreren.exception.LOSException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 安全KeyStore访问接口
 * 
 */
public interface KeyStoreAccessor {

    /**
     * 获取KeyStore实例
     * 
     * @return
     */
    public KeyStore getKeyStore();

    /**
     * 取得某个别名的私钥
     * 
     * @param alias
     * @return
     * @throws LOSException
     */
    public PrivateKey getPrivateKey(String alias) throws LOSException;

    /**
     * 取到KeyStore中所有的Certificate
     * 
     * @return
     * @throws LOSException
     */
    public List<Certificate> getCertificates() throws LOSException;

    /**
     * 取得某个别名的证书链
     * 
     * @param alias
     * @return
     * @throws LOSException
     */
    public List<Certificate> getCertificateChain(String alias) throws LOSException;

    /**
     * 返回与keyStore中alias对应的certificate
     * 
     * @param alias
     * @return
     * @throws LOSException
     */
    public Certificate getCertificate(String alias) throws LOSException;

    /**
     * 返回与keyStore中alias对应的X509 certificate
     * 
     * @param alias
     * @return
     * @throws LOSException
     */
    public X509Certificate getX509Certificate(String alias) throws LOSException;
}
