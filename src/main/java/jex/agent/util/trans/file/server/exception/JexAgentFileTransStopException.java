package jex.agent.util.trans.file.server.exception;

/**
 * 파일 전송이 중지되었을 경우 발생되는 Exception
 */
public class JexAgentFileTransStopException extends RuntimeException{
    /**
     * Unchecked, so it can cross methods without throws clauses.
     */
    private static final long serialVersionUID = 1L;

}
