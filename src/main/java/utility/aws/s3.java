/*
 * Static helpers around the AWS S3 client: credentials come from the profile file, and each
 * operation builds a fresh client through getS3Instance. Callers list buckets or keys, fetch an
 * S3Object with getObject, then read its metadata or pass it to downloadObject. Every method
 * catches its own exceptions, reports them to Aspect.MainWin's log or to standard output when no
 * window exists, and returns null, false, zero or the epoch instead of throwing.
 */
package utility.aws;

import aspect.Aspect;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utility.TFile;

public class s3 {

    /**
     * Reads the credentials from the profile file through ProfileCredentialsProvider; returns null
     * if they cannot be loaded.
     */
    public static AWSCredentials getCredentials() {
        AWSCredentials apck = null;
        try {
            apck = new ProfileCredentialsProvider().getCredentials();
        } catch (Exception e) {
            if(Aspect.MainWin == null) {
                System.out.println(e.toString());
            } else {
                Aspect.MainWin.appendToLog("s3","getCredentials",Thread.currentThread(), e,
                  4, "Cannot load the credentials from the credential profiles file");
                }
            }
        return(apck);
        }

    /**
     * Builds a new client on each call. Returns null only if constructing the client itself
     * throws.
     */
    public static AmazonS3 getS3Instance() {
        AWSCredentials credentials = null;
        AmazonS3Client AS3 = null;
        try {
            credentials = getCredentials();
            AS3 = new AmazonS3Client(credentials);
            // A local S3-compatible server: -Daspect.s3.endpoint=http://127.0.0.1:9090
            String endpoint = System.getProperty("aspect.s3.endpoint", "");
            if(endpoint.length() > 0) {
                AS3.setEndpoint(endpoint);
                // Path-style access puts the bucket name in the request path rather than the host
                // name.
                AS3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                }
        } catch (Exception e) {
            if(Aspect.MainWin == null) {
                System.out.println(e.toString());
            } else {
                Aspect.MainWin.appendToLog("aws","getS3Instance",Thread.currentThread(), e,
                  4, "Error in getS3Instance");
                }
            }
        return(AS3);
    }

    /**
     * Returns bucket names in the order the service lists them, or null when no client is
     * available or the call fails.
     */
    public static String[] listBuckets() {
        try {
            String result[] = null;
            AmazonS3 AS3 = getS3Instance();
            if(AS3 == null) return(null);
            List<Bucket> lb = AS3.listBuckets();
            result = new String[lb.size()];
            for(int i=0;i<lb.size();i++) result[i] = lb.get(i).getName();
            return(result);
        } catch (Exception ae) {
            if(Aspect.MainWin == null) {
                System.out.println(ae.toString());
            } else {
                Aspect.MainWin.appendToLog("aws","listBuckets",Thread.currentThread(), ae,
                  4, "Error in listBuckets");
                }
            }
        return(null);
    }

    public static String[] listKeys(String bucketName) {
        try {
            String result[] = null;
            AmazonS3 AS3 = getS3Instance();
            if(AS3 == null) return(null);
            System.out.println("A: "+bucketName);
            ObjectListing ol = AS3.listObjects(bucketName);
            System.out.println("B");
            List<S3ObjectSummary> lb = new ArrayList<S3ObjectSummary>(ol.getObjectSummaries());
            // A listing holds one page of results; further pages are fetched while isTruncated is
            // true, so the array covers every key in the bucket.
            while(ol.isTruncated()) {
                ol = AS3.listNextBatchOfObjects(ol);
                lb.addAll(ol.getObjectSummaries());
                }
            System.out.println("C");
            result = new String[lb.size()];
            System.out.println("D");
            for(int i=0;i<lb.size();i++) result[i] = lb.get(i).getKey();
            System.out.println("E");
            return(result);
        } catch (Exception ae) {
            if(Aspect.MainWin == null) {
                System.out.println(ae.toString());
            } else {
                Aspect.MainWin.appendToLog("aws","listKeys",Thread.currentThread(), ae,
                  4, "Error in listBuckets");
                }
            }
        return(null);
    }

    /**
     * A null prefix throws inside the try, so the method logs the error and returns null.
     */
    public static String[] listKeys(String bucketName, String prefix) {
        try {
            String result[] = null;
            AmazonS3 AS3 = getS3Instance();
            if(AS3 == null) return(null);
            // The slash makes the prefix match a folder: "logs" becomes "logs/", so "logs2/a" is
            // not returned.
            if(!prefix.endsWith("/")) prefix += "/";
            System.out.println("A: "+bucketName+" Prefix="+prefix);
            ObjectListing ol = AS3.listObjects(bucketName, prefix);
            System.out.println("B");
            List<S3ObjectSummary> lb = new ArrayList<S3ObjectSummary>(ol.getObjectSummaries());
            while(ol.isTruncated()) {
                ol = AS3.listNextBatchOfObjects(ol);
                lb.addAll(ol.getObjectSummaries());
                }
            System.out.println("list size="+lb.size());
            result = new String[lb.size()];
            System.out.println("D");
            for(int i=0;i<lb.size();i++) {
                result[i] = lb.get(i).getKey();
                String b = lb.get(i).getBucketName();
                String ts = lb.get(i).toString();
                System.out.println("key["+i+"]="+result[i]+" Bucket="+b+" toString="+ts);
                }
            System.out.println("E");
            return(result);
        } catch (Exception ae) {
            if(Aspect.MainWin == null) {
                System.out.println(ae.toString());
            } else {
                Aspect.MainWin.appendToLog("aws","listKeys",Thread.currentThread(), ae,
                  4, "Error in listBuckets");
                }
            }
        return(null);
    }

    /**
     * Returns null on failure. A returned object holds an open content stream, which
     * downloadObject reads and closes.
     */
    public static S3Object getObject(String bucketName, String key) {
        AmazonS3 AS3 = getS3Instance();
        if(AS3 == null) return(null);
        S3Object boj = null;
        try {
            boj = AS3.getObject( new GetObjectRequest(bucketName,key));
        } catch (Exception ae) {
            if(Aspect.MainWin == null) {
                System.out.println(ae.toString());
            } else {
                Aspect.MainWin.appendToLog("aws","getObject",Thread.currentThread(), ae,
                  4, "Error in getObject");
                }
            }
        return(boj);
        }

    public static Date getLastModified(S3Object boj) {
        try {
            ObjectMetadata md = boj.getObjectMetadata();
            return( md.getLastModified() );
        } catch (Exception e) {
            if(Aspect.MainWin == null) {
                System.out.println(e.toString());
            } else {
                Aspect.MainWin.appendToLog("s3","getLastModified",Thread.currentThread(), e,
                  4, "Error in getLastModified");
                }
            }
        // Falls back to the epoch, Date(0), when the object or its metadata cannot be read.
        Date pDate = new java.util.Date(0);
        return(pDate);
    }

    /**
     * Returns 0 on failure, the same value as an empty object.
     */
    public static long getLength(S3Object boj) {
        try {
            ObjectMetadata md = boj.getObjectMetadata();
            return( md.getContentLength() );
        } catch (Exception e) {
            if(Aspect.MainWin == null) {
                System.out.println(e.toString());
            } else {
                Aspect.MainWin.appendToLog("s3","getLength",Thread.currentThread(), e,
                  4, "Error in getLength");
                }
            }
        return(0);
    }

    /**
     * Copies the object's content stream into the local file in 2048-byte chunks. Returns true
     * after both streams are closed; on failure it closes whatever was opened and returns false.
     */
    public static boolean downloadObject(S3Object boj, String localFileName) {
        S3ObjectInputStream is = null;
        RandomAccessFile raf = null;
        try {
            is = boj.getObjectContent();
            TFile outFile = new TFile(localFileName);
            outFile.validatePathToFile(true);
            // RandomAccessFile does not truncate, so an older, longer file is deleted first to
            // avoid leaving stale bytes past the new end.
            if(outFile.exists()) outFile.delete();
            // Mode "rwd" writes each update of the file content to the storage device
            // synchronously.
            raf = new RandomAccessFile(localFileName,"rwd");
            int totRead = 0;
            int pctDone = 0;
            int bSize = 2048;
            byte bf[] = new byte[bSize];
            int read = 0;
            // A read of 0 or -1 stops the loop; only non-negative counts are written.
            do {
                read = is.read(bf, 0, bf.length);
                if(read >= 0) {
                    raf.write(bf, 0, read);
                    totRead += read;
                    }
            } while(read > 0);
            raf.close();
            is.close();
            if(Aspect.MainWin == null) {
                System.out.println("Downloaded "+boj.getBucketName()+"/"+boj.getKey()+" to "+localFileName);
            } else {
                Aspect.MainWin.appendToLog("s3","downloadObject",Thread.currentThread(), null, 
                  3, "Downloaded "+boj.getBucketName()+"/"+boj.getKey()+" to "+localFileName);
                }
            return(true);
        } catch (Exception ee) {
            if(Aspect.MainWin == null) {
                System.out.println(ee.toString());
            } else {
                Aspect.MainWin.appendToLog("s3","downloadObject",Thread.currentThread(), ee,
                  4, "Error downloading "+boj.getBucketName()+"/"+boj.getKey());
                }
            try {
                if(is != null) is.close();
                } catch(Exception ae) {}
            try {
                if(raf != null) raf.close();
                } catch(Exception ae) {}
            }
        return(false);
        }
    }
