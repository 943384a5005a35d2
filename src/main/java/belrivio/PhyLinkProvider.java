package belrivio;

import java.io.IOException;

public abstract class PhyLinkProvider implements AutoCloseable {

    /**Открыть канал
     */
    public abstract void open(String parameters) throws IOException;

    /**Закрыть канал и сбросить аутпут-буфер
     */
    @Override
    public abstract void close();


    /**очистить вход
     */
    public abstract void clear();

    /**Прочитать за дефолтный таймаут, пока есть данные
     */
    public abstract String read() throws IOException;

    /**Вернуть EOF если на заданное время не началось паузы в передаче
     * иными словами - время паузы перед обрывом
     */
    public abstract String read(int tmt_ms) throws IOException;

    /**Добавить строку в буфер вывода
     */
    public abstract PhyLinkProvider write(String cmd) throws IOException;

    public String get_answer_or_throw(int tmt_ms) throws IOException {
        String answ = read(tmt_ms);
        if (null == answ) {
            throw new IOException(ERRORS.CON_TIMEOUT);
        }
        PRINT.P(answ);

        return answ;
    }//get_answer_or_throw

    public String get_answer(int tmt_ms) throws IOException {
        String answ = read(tmt_ms);
        if (null == answ) {
            PRINT.LN("null");
            return null;
        }
        PRINT.P(answ);

        return answ;
    }//get_answer


}//PhyLinkProvider
