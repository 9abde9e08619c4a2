/*
 * Signs NFe and RPS XML files with enveloped XML signatures, using a private key and certificate
 * taken from a JKS keystore. Both public methods follow the same path. They parse the input file
 * into a namespace-aware DOM, mark the element to sign as having an ID attribute, and build a
 * Reference to it with the transform chain from signatureFactory. They then load the key entry,
 * sign, and write the whole document to the output path. ebfNFeSignXML places one signature in the
 * first NFe element, while ebfRPSSignXML signs each Rps and then the LoteRps.
 */
package wfr.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WFRNFeSignature {
	
	/**
	 * Builds the transforms applied to each Reference. The enveloped transform comes first, so the
	 * signature being created is excluded from its own digest, and inclusive canonicalization
	 * follows. A null parameter spec is accepted because neither transform takes parameters.
	 */
	private static ArrayList<Transform> signatureFactory(XMLSignatureFactory xmlsf) throws Exception {
        ArrayList<Transform> transformList = new ArrayList<Transform>(); 
        
        TransformParameterSpec tps = null;
        Transform envTransform = xmlsf.newTransform(Transform.ENVELOPED, tps);
        Transform c14NTransform = xmlsf.newTransform(CanonicalizationMethod.INCLUSIVE, tps);
       
        
        transformList.add(envTransform);
        transformList.add(c14NTransform);
               
        return transformList;
    }
	
	/**
	 * The input must contain an infNFe element with an Id attribute and an NFe element below the
	 * root. The alias must name a private key entry opened by the same password as the keystore.
	 */
	public static void ebfNFeSignXML(String pathArquivo, String pathArquivoAssinado, String pathJKS, String senha, String certificateAlias) throws Exception{
        XMLSignatureFactory xmlsf = XMLSignatureFactory.getInstance("DOM");
        
        signatureFactory(xmlsf);
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
          // The XML-DSig DOM API works on namespace-aware nodes, so parsing must keep namespaces.
          dbf.setNamespaceAware(true); 
          // Impede a resolução de entidades externas no XML lido
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          Document doc;
          try (FileInputStream xmlIn = new FileInputStream(pathArquivo)) {
              doc = dbf.newDocumentBuilder().parse(xmlIn);
          }
          
          // Only the first infNFe is signed. If there is none, item(0) returns null and
          // setIdAttribute throws NullPointerException.
          Element elemento = (Element) doc.getElementsByTagName("infNFe").item(0);

          // Registers Id as an ID attribute, so the fragment URI in the Reference can be resolved
          // to this element when signing.
          elemento.setIdAttribute("Id", true);
          
          String value = elemento.getAttribute("Id");

          // Uses a same-document fragment reference. For example, Id="NFe123" gives the URI
          // "#NFe123", and the digest is SHA-1 over the transformed element.
          Reference ref = xmlsf.newReference ("#"+ value, xmlsf.newDigestMethod
                  (DigestMethod.SHA1, null), signatureFactory(xmlsf), null, null);

          // Create the SignedInfo.
          SignedInfo si = xmlsf.newSignedInfo(xmlsf.newCanonicalizationMethod
                  (CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                  xmlsf.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
          
          
          KeyStore ks = KeyStore.getInstance("JKS");
          try (FileInputStream ksIn = new FileInputStream(pathJKS)) {
              ks.load(ksIn, senha.toCharArray());
          }

          // For an unknown alias, getEntry returns null, the cast keeps null, and the next line
          // throws NullPointerException.
          KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)
          ks.getEntry(certificateAlias, new KeyStore.PasswordProtection(senha.toCharArray()));
          
          X509Certificate cert = (X509Certificate) keyEntry.getCertificate(); 

          
          KeyInfoFactory kif = xmlsf.getKeyInfoFactory();
          List<X509Certificate> x509Content = new ArrayList<X509Certificate>();

          x509Content.add(cert);
          X509Data xd = kif.newX509Data(x509Content);
            
          KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
          
          // The signature is appended as the last child of the first NFe descendant of the root.
          // getElementsByTagName searches only descendants, so a root that is itself NFe is not
          // matched.
          DOMSignContext dsc = new DOMSignContext
                  (keyEntry.getPrivateKey(), doc.getDocumentElement().getElementsByTagName("NFe").item(0));

          XMLSignature signature = xmlsf.newXMLSignature(si, ki);
          signature.sign(dsc);

          // The identity Transformer serializes the signed DOM unchanged. The finally block closes
          // the file even when transform throws.
          OutputStream os = new FileOutputStream(pathArquivoAssinado);
          try {

          TransformerFactory tf = TransformerFactory.newInstance();

          Transformer trans = tf.newTransformer();

          trans.transform(new DOMSource(doc), new StreamResult(os));
          
	  	  os.flush();
          } finally {
	  	  os.close();
          }
	}
	
	/**
	 * Signs an RPS batch. Each Rps gets its own signature over its InfRps child, then the document
	 * gets one signature over LoteRps. Here the ID attribute is the lowercase id.
	 */
	public static void ebfRPSSignXML(String pathArquivo, String pathArquivoAssinado, String pathJKS, String senha, String certificateAlias) throws Exception{
		XMLSignatureFactory xmlsf = XMLSignatureFactory.getInstance("DOM");
        
        signatureFactory(xmlsf);
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
          dbf.setNamespaceAware(true); 
          // Impede a resolução de entidades externas no XML lido
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          Document doc;
          try (FileInputStream xmlIn = new FileInputStream(pathArquivo)) {
              doc = dbf.newDocumentBuilder().parse(xmlIn);
          }
          
	        // The LoteRps Reference is built here but signed only after the loop. Because the
	        // digest is computed at sign time, it covers the per-Rps signatures already inserted.
	        Element elemento = (Element) doc.getElementsByTagName("LoteRps").item(0);
	        NodeList rpsList  = doc.getDocumentElement().getElementsByTagName("Rps");
	    
	        elemento.setIdAttribute("id", true);
	        String value = elemento.getAttribute("id");
	        Reference ref = xmlsf.newReference ("#"+ value, xmlsf.newDigestMethod
	                (DigestMethod.SHA1, null), signatureFactory(xmlsf), null, null);
	        SignedInfo si = xmlsf.newSignedInfo(xmlsf.newCanonicalizationMethod
	                (CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
	                xmlsf.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
	        
	        KeyStore ks = KeyStore.getInstance("JKS");
	        try (FileInputStream ksIn = new FileInputStream(pathJKS)) {
	            ks.load(ksIn, senha.toCharArray());
	        }
	
	        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)
	        ks.getEntry(certificateAlias, new KeyStore.PasswordProtection(senha.toCharArray()));
	        X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
	        
	        KeyInfoFactory kif = xmlsf.getKeyInfoFactory();
	        List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
	
	        x509Content.add(cert);
	        X509Data xd = kif.newX509Data(x509Content);
	        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
	        
	        Element InfRps = null;
	        
	        // Each pass builds a fresh SignedInfo and KeyInfo but reuses the same X509Data. An Rps
	        // without InfRps makes item(0) null, and setIdAttribute then throws.
	        for(int i = 0; i<rpsList.getLength(); i++){
	        	Element rps = (Element) rpsList.item(i);
		        
		        InfRps = (Element) rps.getElementsByTagName("InfRps").item(0);
		        
		        InfRps.setIdAttribute("id", true);
		        String value1 = InfRps. getAttribute("id");
		        Reference ref1 = xmlsf.newReference ("#"+ value1, xmlsf.newDigestMethod
		                (DigestMethod.SHA1, null), signatureFactory(xmlsf), null, null);
		        SignedInfo si1 = xmlsf.newSignedInfo(xmlsf.newCanonicalizationMethod
		                (CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
		                xmlsf.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref1));
		        KeyInfo ki1 = kif.newKeyInfo(Collections.singletonList(xd));
		        
		        // Places the signature in the Rps element, appended after its existing children,
		        // so it follows InfRps.
		        DOMSignContext dsc1 = new DOMSignContext
		                (keyEntry.getPrivateKey(), rps);
		        XMLSignature signature1 = xmlsf.newXMLSignature(si1, ki1);
		        signature1.sign(dsc1);
	        }
	        
	        // The batch signature is appended as the last child of the root, after every per-Rps
	        // signature.
	        DOMSignContext dsc = new DOMSignContext
	                (keyEntry.getPrivateKey(), doc.getDocumentElement());
	        XMLSignature signature = xmlsf.newXMLSignature(si, ki);
	        signature.sign(dsc);
	        
	        
	        // The file is written only after every signature has succeeded, so a failure earlier
	        // leaves no output file created.
	        OutputStream os = new FileOutputStream(pathArquivoAssinado);
	        try {
	
	        TransformerFactory tf = TransformerFactory.newInstance();  
	        Transformer trans = tf.newTransformer();  
	        trans.transform(new DOMSource(doc), new StreamResult(os));
	        
		    os.flush();
	        } finally {
		    os.close();
	        }
	}
}
