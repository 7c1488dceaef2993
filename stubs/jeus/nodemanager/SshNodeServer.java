package jeus.nodemanager;

import java.io.IOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;

/**
 * Stand-in for a remote machine that an SSH node names: an SSH server on localhost that logs
 * one user in by password, runs the commands it is sent in the machine's shell and takes files
 * by SCP.
 *
 * java -cp lib/system/bootstrap.jar jeus.nodemanager.SshNodeServer PORT USER PASSWORD
 */
public class SshNodeServer {
    public static SshServer start(int port, String user, String password) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(new ProcessShellCommandFactory()).build());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        Thread.currentThread().join();
    }
}
