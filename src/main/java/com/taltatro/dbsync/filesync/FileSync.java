/*
 * Copies a file from one volume service to another over CORBA, block by block. Init builds one
 * ORBHelper per side and resolves each side's volume service, swapping roles when bForward is
 * false. Init must run before syncFile, which maps one file URI to a path on each side and streams
 * the content across. close releases both ORB connections, and getCount reports how many files
 * syncFile finished.
 */
package com.taltatro.dbsync.filesync;

import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.volumn.method.VolumnManagement;
import com.taltatro.dbsync.entity.VMInfo;
import com.taltatro.dbsync.log.SyncLog;

public class FileSync {

    private VMInfo _srcVMInfo;
    private ORBHelper _srcORB = null;
    private VolumnManagement _vmSrc = null;

    private VMInfo _destVMInfo;
    private ORBHelper _destORB = null;
    private VolumnManagement _vmDest = null;

    /**
     * syncFile converts this to bytes, so 32 gives blocks of 32768 bytes.
     */
    private int _blocksize = 32; //同步文件的区块大小，单位K
    /**
     * Only files whose blocks all went across without an exception are counted; missing or empty
     * files are not.
     */
    private int _count = 0;

    public FileSync(VMInfo src, VMInfo dest)
    {
        this._srcVMInfo = src;
        this._destVMInfo = dest;
    }

    /**
     * Any failure is printed and rethrown as a VCIError, with other exceptions wrapped, so this
     * never returns false.
     */
    public boolean Init(boolean bForward) throws VCIError {
        try {
            if (bForward) {
                _srcORB = new ORBHelper();
                _srcORB.InitORB(_srcVMInfo.getUrl(), _srcVMInfo.getIdentity());

                _destORB = new ORBHelper();
                _destORB.InitORB(_destVMInfo.getUrl(), _destVMInfo.getIdentity());

                _vmSrc = _srcORB.getVolumnService(_srcVMInfo.getService());
                _vmDest = _destORB.getVolumnService(_destVMInfo.getService());
            }
            else {
                // In the reverse direction the destination settings feed the reading side and the
                // source settings feed the writing side.
                _srcORB = new ORBHelper();
                _srcORB.InitORB(_destVMInfo.getUrl(), _destVMInfo.getIdentity());

                _destORB = new ORBHelper();
                _destORB.InitORB(_srcVMInfo.getUrl(), _srcVMInfo.getIdentity());

                _vmSrc = _srcORB.getVolumnService(_destVMInfo.getService());
                _vmDest = _destORB.getVolumnService(_srcVMInfo.getService());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if(e instanceof VCIError){
                throw (VCIError)e;
            }else{
                throw new VCIError(e.getLocalizedMessage(),new String[]{"Init File Sync Exception"});
            }
        }

    }

    public void close()
    {
        if (_srcORB != null)
            _srcORB.close();
        _srcORB = null;

        if (_destORB != null)
            _destORB.close();
        _destORB = null;
    }

    public boolean syncFile(String fileUri)
    {
        try {
            // Each side resolves the URI through its own volume table, so one URI can land on
            // different physical paths.
            String srcPath = _srcORB.getFilePath(fileUri);
            String destPath = _destORB.getFilePath(fileUri);

            if (!this._vmSrc.isFileExist(srcPath))
            {
                return false;
            }
            long lSize = this._vmSrc.getFileSize(srcPath);
            if (lSize == 0)
            {
                return false;
            }
            // One timestamp is taken up front and sent with every block, together with the total
            // size.
            long lTime = this._vmSrc.getCurrrentTimeMillions();

            long nStart = 0;
            int blocksize = _blocksize*1024;
            byte[] content;

            // With 70000 bytes, blocks start at 0 and 32768, the loop stops at 65536, and the last
            // 4464 bytes go in the call below. A file of exactly 65536 bytes sends offset 0 here
            // and offset 32768 below.
            while (nStart < lSize-blocksize)
            {
                content = _vmSrc.sendFile(srcPath, nStart);
                _vmDest.receiveFile(destPath, content, nStart, lTime, lSize);
                nStart = nStart + blocksize;
            }
            long nLeft = lSize-nStart;
            if (nLeft > 0)
            {
                content = _vmSrc.sendFile(srcPath, nStart);
                _vmDest.receiveFile(destPath, content, nStart, lTime, lSize);
            }
            _count = _count+1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SyncLog.logger.error("同步文件异常：" + fileUri);
            SyncLog.logger.error(e);
            return false;
        }

    }

    public int getCount()
    {
        return _count;
    }

}
