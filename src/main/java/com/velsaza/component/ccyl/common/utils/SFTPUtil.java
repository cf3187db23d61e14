/*
 * Wraps JSch to open a password-authenticated SFTP channel and to upload, download, list, create
 * and remove remote files and directories through it. The caller owns the ChannelSftp returned by
 * create, passes it to every other method and ends with disconnect, which closes the channel and
 * its session. cd is the shared step of upload, load and ls: it moves the channel's working
 * directory and creates missing levels on the way, and that directory stays current for later
 * calls. Apart from cd, failures are logged and reported through return values instead of being
 * thrown.
 */
package com.velsaza.component.ccyl.common.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP帮助对象。
 *
 */
public class SFTPUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SFTPUtil.class);

    /**
     * Formatted with path, host and user, in that order.
     */
    private static final String MK_DIR_LOG = "SFTP make remote path failed. Path is %s, Host is %s, User is %s.";
    private static final String CD_DIR_LOG = "SFTP change remote directory failed. Path is %s, Host is %s, User is %s.";
    private static final String PATH_SEPARATE = "/";
    // SSH会话超时30秒
    private static final int CONNECT_TIME_OUT = 30000;

    public static ChannelSftp create(String host, int port, String userName, String password) {
        LOG.info("Create Sftp start, host is {}, port is {}, userName is {}.", host, port, userName);
        Channel channel = null;
        Session sshSession = null;
        try {
            JSch jsch = new JSch();
            // Known host keys are loaded only when this file exists in the user's home directory.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            sshSession = jsch.getSession(userName, host, port);
            sshSession.setPassword(password);
            // SSH会话超时30秒
            sshSession.setTimeout(CONNECT_TIME_OUT);

            // The session must be connected before the sftp channel can be opened on it.
            sshSession.connect();
            channel = sshSession.openChannel("sftp");
            channel.connect();

            LOG.info("Sftp create successful! host is {}, port is {}, userName is {}.", getHost(channel), getPort(channel), getUserName(channel));
        } catch (Exception e) {
            LOG.error("Create sftp occur error! ", e);
            // On any failure the session is torn down and the method returns whatever channel was
            // opened before the failure, or null if none was, so callers must check the result.
            if (sshSession != null) {
                sshSession.disconnect();
            }
        }
        // openChannel("sftp") yields a ChannelSftp, which makes this cast hold.
        return (ChannelSftp) channel;
    }

    /**
     * SFTP Upload file.
     *
     * @param sftp
     * @param remotePath
     * @param in
     * @param fileName
     */
    public static boolean upload(ChannelSftp sftp, String remotePath, InputStream in, String fileName) {
        LOG.info("Sftp file upload starting. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try {
            // cd leaves the channel in remotePath, creating it if needed, so put writes fileName
            // relative to that directory.
            cd(sftp, remotePath);
            LOG.info("Sftp uploading {}/{}.", remotePath, fileName);
            sftp.put(in, fileName);
            LOG.info("Sftp file upload successful. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        } catch (Exception e) {
            LOG.error("SFTP upload file failed!", e);
            return false;
        } finally {
            // The stream is closed whether or not the upload succeeded, so callers should not use
            // it afterwards.
            IOUtils.closeQuietly(in);
        }
        return true;
    }

    /**
     * SFTP load remote file as input stream.
     *
     * @param sftp
     * @param remotePath
     * @param fileName
     * @return
     */
    public static InputStream load(ChannelSftp sftp, String remotePath, String fileName) {
        LOG.info("Sftp starting download file. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        InputStream inputStream = null;
        try {
            cd(sftp, remotePath);
            LOG.info("Sftp downloading {}/{}.", remotePath, fileName);
            // The stream reads through the channel; null is returned when the directory change or
            // the get fails.
            inputStream = sftp.get(fileName);
            LOG.info("Sftp file download successful.");
        } catch (Exception e) {
            LOG.error("SFTP load file failed!", e);
        }

        return inputStream;
    }

    /**
     * SFTP list files.
     *
     * @param sftp
     * @param remotePath
     * @return
     */
    public static List<String> ls(ChannelSftp sftp, String remotePath) {
        LOG.info("Sftp starting list files. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        List<String> files = new ArrayList<String>();
        try {
            cd(sftp, remotePath);
            // Lists the directory cd just entered; on an SftpException, the names gathered so far,
            // possibly none, are returned.
            List<ChannelSftp.LsEntry> entries = sftp.ls(".");

            for (ChannelSftp.LsEntry entry : entries) {
                files.add(entry.getFilename());
            }
        } catch (SftpException e) {
            LOG.error("SFTP list files failed!", e);
        }

        return files;
    }

    /**
     * SFTP Disconnect.
     *
     * @param sftp
     */
    public static void disconnect(ChannelSftp sftp) {
        // The log lookups tolerate a null channel, falling back to "" and 0.
        LOG.info("Sftp disconneting...\nhost is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        // Only a connected channel is closed, and its session is disconnected right after.
        if (sftp != null && sftp.isConnected()) {
            sftp.disconnect();
            try {
                sftp.getSession().disconnect();
            } catch (JSchException e) {
                LOG.error("Sftp session disconnect failed!", e);
            }
            LOG.info("Sftp disconnet finished, host is {}.", getHost(sftp));
        }
    }



    /**
     * SFTP remove remote directory.
     *
     * @param sftp
     * @param remotePath
     */
    public static void rmdir(ChannelSftp sftp, String remotePath) {
        LOG.info("Sftp starting remove directory. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try {
            LOG.info("Removed directory is {}.", remotePath);
            // Errors are logged and not thrown, so callers get no signal of failure.
            sftp.rmdir(remotePath);
        } catch (Exception e) {
            LOG.error("SFTP delete remote directory.", e);
        }
    }

    /**
     * SFTP remove remote file.
     *
     * @param sftp
     * @param remotePath
     */
    public static void rm(ChannelSftp sftp, String remotePath) {
        LOG.info("Sftp starting remove file. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try {
            LOG.info("Removed file is {}.", remotePath);
            sftp.rm(remotePath);
        } catch (Exception e) {
            LOG.error("SFTP delete remote file.", e);
        }
    }

    /**
     * SFTP mkdir remote directory
     *
     * @param sftp
     * @param remotePath
     */
    public static void mkdir(ChannelSftp sftp, String remotePath) {
        LOG.info("Sftp starting make directory. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        try {
            LOG.info("Make directory is {}.", remotePath);
            // Creates a single level only, and cd calls it once per missing level; the channel
            // then enters the new directory, and any error is logged instead of thrown.
            sftp.mkdir(remotePath);
            sftp.cd(remotePath);
        } catch (Exception e) {
            LOG.error(String.format(MK_DIR_LOG, remotePath, getHost(sftp), getUserName(sftp)), e);
        }
    }

    /**
     * SFTP cd remote directory
     *
     * @param sftp
     * @param remotePath
     */
    public static void cd(ChannelSftp sftp, String remotePath) throws SftpException {
        LOG.info("Sftp starting change directory. host is {}, port is {}, userName is {}.", getHost(sftp), getPort(sftp), getUserName(sftp));
        StringBuilder builder = new StringBuilder();
        // The path is split on "/" and rebuilt from the root, so "data/in" and "/data/in/" both
        // lead to "/data" and then "/data/in"; an empty path yields no segments and leaves the
        // directory unchanged.
        String[] paths = StringUtils.split(remotePath, PATH_SEPARATE);
        for (String path : paths) {
            builder.append(PATH_SEPARATE).append(path);

            try {
                LOG.info("Changed directory is {}.", builder.toString());
                sftp.cd(builder.toString());
            } catch (Exception e) {
                LOG.warn(String.format(CD_DIR_LOG, builder.toString(), getHost(sftp), getUserName(sftp)), e);

                LOG.info("The remote directory does not exist and starts creating the directory {}.", builder.toString());
                // mkdir only logs its own errors, so success is confirmed by the cd that follows.
                SFTPUtil.mkdir(sftp, builder.toString());
                // Throws when the folder could not be made or entered, so nothing is put elsewhere.
                sftp.cd(builder.toString());
                LOG.info("Remote directory creation is finished, The directory is {}.", builder.toString());
            }
        }
    }

    /**
     * Returns "" when the channel is null or its session cannot be read, so the log calls around
     * it still complete.
     */
    private static String getHost(Channel channel) {
        try {
            Session session = channel.getSession();
            return session.getHost();
        } catch (Exception e) {
            LOG.error("Session parsing failed for obtain host!", e);
        }

        return "";
    }

    /**
     * Same fallback as getHost, with 0 as the port.
     */
    private static int getPort(Channel channel) {
        try {
            Session session = channel.getSession();
            return session.getPort();
        } catch (Exception e) {
            LOG.error("Session parsing failed for obtain port!", e);
        }

        return 0;
    }

    private static String getUserName(Channel channel) {
        try {
            Session session = channel.getSession();
            return session.getUserName();
        } catch (Exception e) {
            LOG.error("Session parsing failed for obtain userName!", e);
        }

        return "";
    }
}
