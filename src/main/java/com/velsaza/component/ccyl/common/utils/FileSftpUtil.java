/*
 * Stores and fetches files on a remote server over SFTP using JSch. The high-level upload and
 * download each open a fresh channel with create, list the configured directory with ls, move into
 * it through cd (which builds any missing folders) and always end with disconnect. Upload picks a
 * name that doesn't clash with the listing before putting the stream, and download reads the whole
 * remote file into a UTF-8 string. Errors are logged and turned into empty, null or false results
 * rather than thrown, except in cd.
 */
package com.velsaza.component.ccyl.common.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSftpUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(FileSftpUtil.class);

    /**
     * Splits the remote path into folders in cd and rebuilds it from the root, one level at a
     * time.
     */
    private static final String PATH_SEPARATE = "/";

    /**
     * Joins the base name to the counter when makeFileName renames a clashing file.
     */
    private static final String LINE_SEPARATE = "-";

    private static final String DOT = ".";

    // 上传文件
    public static String upload(String fileName, SftpConnectInfo sftpConnectInfo, InputStream input)
    {
        return upload(fileName, sftpConnectInfo, input, null);
    }

    // 上传文件
    public static String upload(String fileName, SftpConnectInfo sftpConnectInfo, InputStream input,
        UploadListener listener)
    {
        LOG.info("SFTP上传文件 :{}", sftpConnectInfo);

        String storedName = "";
        ChannelSftp sftp = FileSftpUtil.create(sftpConnectInfo);
        try
        {
            // The listing is taken before the name is chosen so that an existing remote file is
            // never overwritten. If listing fails, the list is empty and the original name is
            // used.
            List<String> names = FileSftpUtil.ls(sftp, sftpConnectInfo.getPath());
            LOG.info("目录下所有文件 ：{}.", names);

            String uniqueName = FileSftpUtil.makeFileName(fileName, names);
            if (FileSftpUtil.upload(sftp, sftpConnectInfo.getPath(), input, uniqueName))
            {
                storedName = uniqueName;
            }
        }
        catch (Exception e)
        {
            LOG.error("FTP操作失败，异常 ：{}.", e);
        }
        finally
        {
            FileSftpUtil.disconnect(sftp);
        }

        if (null != listener)
        {
            listener.complete();
        }

        return storedName;
    }

    /**
     * Adds "-1", "-2" and so on before the extension until the name is absent from the listing.
     * For example, with "report.txt" and "report-1.txt" both present, "report.txt" becomes
     * "report-1.txt" and then "report-2.txt". A name without an extension, such as "log", becomes
     * "log-1" with no trailing dot.
     */
    private static String makeFileName(String originName, List<String> fileNames)
    {
        String suffix = FilenameUtils.getExtension(originName);
        String baseName = FilenameUtils.getBaseName(originName);
        int i = 1;
        // The loop checks the renamed value on each pass, so it ends at the first free counter.
        while (fileNames.contains(originName))
        {
            originName = StringUtils.join(baseName, LINE_SEPARATE, Integer.toString(i), suffix.isEmpty() ? "" : DOT, suffix);
            i++;
        }

        return originName;
    }

    // 下载文件
    public static String download(String fileName, SftpConnectInfo sftpConnectInfo)
    {
        LOG.info("SFTP下载文件 :{}", sftpConnectInfo);

        InputStream inputStream = null;
        ChannelSftp remoteSftp = null;
        try
        {
            remoteSftp = FileSftpUtil.create(sftpConnectInfo);
            // The listing is only logged, but ls also moves into the folder, just as load does
            // again.
            List<String> names = FileSftpUtil.ls(remoteSftp, sftpConnectInfo.getPath());
            LOG.info("路径下所有文件 ：{}.", names);

            inputStream = FileSftpUtil.load(remoteSftp, sftpConnectInfo.getPath(), fileName);

            if (null == inputStream)
            {
                return null;
            }

            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            LOG.error("SFTP下载文件异常 ：.", e);
            return null;
        }
        finally
        {
            FileSftpUtil.disconnect(remoteSftp);
            IOUtils.closeQuietly(inputStream);
        }
    }

    // 创建sftp操作通道
    public static ChannelSftp create(SftpConnectInfo sftpConnectInfo)
    {
        LOG.info("创建SFTP连接 {}.", sftpConnectInfo);

        Channel channel = null;
        Session sshSession = null;
        try
        {
            JSch jsch = new JSch();
            sshSession = jsch.getSession(sftpConnectInfo.getUserName(), sftpConnectInfo.getHost(),
                sftpConnectInfo.getPort());

            sshSession.setPassword(sftpConnectInfo.getPassword());

            // 存在密钥文件
            if (StringUtils.isNotBlank(sftpConnectInfo.getPrivateKeyPath()))
            {
                // 添加密钥
                jsch.addIdentity(sftpConnectInfo.getPrivateKeyPath());
            }

            Properties sshConfig = new Properties();
            // With host key checking off, JSch connects without asking to confirm an unknown host
            // key.
            sshConfig.put("StrictHostKeyChecking", "no");
            sshSession.setConfig(sshConfig);
            sshSession.connect();
            channel = sshSession.openChannel("sftp");
            channel.connect();

            // The log helpers read from the channel's session and return "" or 0 instead of
            // throwing.
            LOG.info("SFTP连接成功 host is {}, port is {}, userName is {}.", getHost(channel), getPort(channel),
                getUserName(channel));
        }
        catch (Exception e)
        {
            LOG.error("连接SFTP出错： ", e);
            if (null != sshSession)
            {
                sshSession.disconnect();
            }
        }

        return (ChannelSftp)channel;
    }

    // 上传文件至SFTP
    public static boolean upload(ChannelSftp sftp,
                                 String remotePath,
                                 InputStream in,
                                 String fileName)
    {

        LOG.info("上传SFTP开始. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        try
        {
            FileSftpUtil.cd(sftp, remotePath);

            LOG.info("SFTP正在上传 {}/{}.", remotePath, fileName);
            sftp.put(in, fileName);
            LOG.info("SFTP上传成功. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp),
                getUserName(sftp));
        }
        catch (Exception e)
        {
            LOG.error("SFTP上传失败：", e);
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }

        return true;
    }

    // 从SFTP下载文件
    public static InputStream load(ChannelSftp sftp, String remotePath, String fileName)
    {
        LOG.info("SFTP下载开始 host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        InputStream inputStream = null;
        try
        {
            FileSftpUtil.cd(sftp, remotePath);

            LOG.info("SFTP正在下载 {}/{}.", remotePath, fileName);

            inputStream = sftp.get(fileName);
            LOG.info("SFTP下载成功");
        }
        catch (Exception e)
        {
            LOG.error("SFTP下载失败", e);
        }

        return inputStream;
    }

    // 查看目录下的所有文件
    public static List<String> ls(ChannelSftp sftp, String remotePath)
    {
        LOG.info("获取文件列表. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        List<String> files = new ArrayList<>();

        try
        {
            FileSftpUtil.cd(sftp, remotePath);

            List<ChannelSftp.LsEntry> entries = sftp.ls(".");

            for (ChannelSftp.LsEntry entry : entries)
            {
                files.add(entry.getFilename());
            }
        }
        catch (SftpException e)
        {
            LOG.error("获取文件列表失败：", e);
        }

        return files;
    }

    // 断开sftp连接
    public static void disconnect(ChannelSftp sftp)
    {
        LOG.info("断开Sftp连接： host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        if (null != sftp && sftp.isConnected())
        {
            sftp.disconnect();
            try
            {
                sftp.getSession().disconnect();
            }
            catch (JSchException e)
            {
                LOG.error("断开Session失败", e);
            }
            LOG.info("断开Sftp连接完成, host is {}.", getHost(sftp));
        }
    }

    // 删除远程服务器文件目录
    public static void rmdir(ChannelSftp sftp, String remotePath)
    {
        LOG.info("Sftp删除远程文件目录 host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try
        {
            LOG.info("Sftp删除远程文件目录是 {}.", remotePath);
            sftp.rmdir(remotePath);
        }
        catch (Exception e)
        {
            LOG.error("Sftp删除远程文件目录失败.", e);
        }
    }

    // 删除远程服务器文件
    public static void rm(ChannelSftp sftp, String remotePath)
    {
        LOG.info("删除远程文件. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try
        {
            LOG.info("删除远程文件路径 {}.", remotePath);
            sftp.rm(remotePath);
        }
        catch (Exception e)
        {
            LOG.error("删除远程文件失败.", e);
        }
    }

    // 创建远程服务器文件目录
    public static void mkdir(ChannelSftp sftp, String remotePath)
    {
        LOG.info("创建远程文件目录. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        try
        {
            LOG.info("创建远程文件目录 {}.", remotePath);
            sftp.mkdir(remotePath);
            sftp.cd(remotePath);
        }
        catch (Exception e)
        {
            LOG.error("创建远程文件目录失败", e);
        }
    }

    // 逐级切换到远程服务器的文件目录，不存在时创建
    public static void cd(ChannelSftp sftp, String remotePath) throws SftpException
    {
        LOG.info("切换远程文件目录. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));

        StringBuilder builder = new StringBuilder();
        String[] paths = StringUtils.split(remotePath, PATH_SEPARATE);

        for (String path : paths)
        {
            builder.append(PATH_SEPARATE).append(path);
            try
            {
                LOG.info("切换远程文件目录路径 {}.", builder.toString());
                sftp.cd(builder.toString());
            }
            catch (Exception e)
            {
                LOG.info("切换远程文件目录不存在 {}.", builder.toString());
                mkdir(sftp, builder.toString());
                // Throws when the folder could not be made or entered, so nothing is put elsewhere.
                sftp.cd(builder.toString());
                LOG.info("切换远程文件目录新建目录 {}.", builder.toString());
            }
        }
    }

    /**
     * Returns "" when the channel is null or has no session, so log lines never fail.
     */
    private static String getHost(Channel channel)
    {
        try
        {
            Session session = channel.getSession();
            return session.getHost();
        }
        catch (Exception e)
        {
            LOG.error("获取host失败", e);
        }
        return "";
    }

    /**
     * Returns 0 when the session can't be read.
     */
    private static int getPort(Channel channel)
    {
        try
        {
            Session session = channel.getSession();
            return session.getPort();
        }
        catch (Exception e)
        {
            LOG.error("获取端口失败", e);
        }
        return 0;
    }

    /**
     * Returns "" when the session can't be read.
     */
    private static String getUserName(Channel channel)
    {
        try
        {
            Session session = channel.getSession();
            return session.getUserName();
        }
        catch (Exception e)
        {
            LOG.error("获取用户名失败", e);
        }
        return "";
    }

    /**
     * Holds connection settings plus the remote folder that upload and download work in.
     * privateKeyPath is optional and used only when it isn't blank. The password is always set on
     * the session.
     */
    public class SftpConnectInfo
    {
        /**
         * Remote folder, split on "/" by cd and always treated as starting at the root.
         */
        String path;

        String userName;

        int port;

        String host;

        String password;

        String privateKeyPath;

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String getUserName()
        {
            return userName;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public int getPort()
        {
            return port;
        }

        public void setPort(int port)
        {
            this.port = port;
        }

        public String getHost()
        {
            return host;
        }

        public void setHost(String host)
        {
            this.host = host;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public String getPrivateKeyPath()
        {
            return privateKeyPath;
        }

        public void setPrivateKeyPath(String privateKeyPath)
        {
            this.privateKeyPath = privateKeyPath;
        }

    }

    /**
     * Callback for the high-level upload. complete runs once per call, after the connection is
     * closed, whatever the result.
     */
    public interface UploadListener
    {
        void complete();
    }
}
