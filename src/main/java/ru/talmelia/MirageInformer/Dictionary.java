/*
 * Turns numeric event codes and sensor state codes into Russian display labels. One static method
 * looks up an event type and subtype pair through nested if/else branches and switch blocks. The
 * other indexes a fixed array of sensor state names. Neither method keeps state between calls, so
 * they can be called in any order. Codes they do not know give a fallback label rather than an
 * exception.
 */
package ru.talmelia.MirageInformer;

/**
 * Holds only static lookup methods and no fields, so callers use it without creating an instance.
 */
public class Dictionary {

    /**
     * Returns the label for an event subtype within its event type. The subtype is only read
     * inside the branch for its type, so the same subtype number means different things under
     * types 1, 2, 3 and 4. For example, subtype 2 gives "Потеря соединения с сервером" under type
     * 1, "Удаление" under type 2 and "Тревога" under type 3.
     */
    public static String EventSubTypeString(int nEventType, int nEventSubType)
    {
        // The fallback text is built first and stays the result whenever no branch or case below
        // overwrites it. That covers an unknown type and also an unknown subtype of a known type.
        // For example, (5, 0) and (1, 7) both return "неизвестный тип" followed by the two numbers
        // in parentheses. String.valueOf writes negative numbers with a leading minus sign.
        String res =  "неизвестный тип" + " (" + String.valueOf(nEventType) + ", " + String.valueOf(nEventSubType) + ")";
        // Only event types 1 to 4 have branches. Any other type, including zero or a negative
        // value, skips every switch and keeps the fallback.
        if (nEventType == 1)
        {
            // Type 1 knows subtypes 0 to 3. There is no default case, so any other subtype keeps
            // the fallback built above.
            switch (nEventSubType)
            {
                case 0:
                    res = "Информация";
                    break;
                case 1:
                    res = "Ошибка";
                    break;
                case 2:
                    res = "Потеря соединения с сервером";
                    break;
                case 3:
                    res = "Установлено соединение с сервером";
                    break;
            }
        }
        else
        {
            if (nEventType == 2)
            {
                // Type 2 covers subtypes 0 to 26, then 29 and 43 to 45. Subtypes 27, 28 and 30 to
                // 42 match no case and return the fallback text.
                switch (nEventSubType)
                {
                    case 0:
                        res = "Создание";
                        break;
                    case 1:
                        res = "Изменение";
                        break;
                    case 2:
                        res = "Удаление";
                        break;
                    case 3:
                        res = "Команда";
                        break;
                    case 4:
                        res = "Установлено соединение";
                        break;
                    case 5:
                        res = "Разрыв соединения";
                        break;
                    case 6:
                        res = "Обработка";
                        break;
                    case 7:
                        res = "Потеря активности";
                        break;
                    case 8:
                        res = "Восстановление активности";
                        break;
                    case 9:
                        res = "Авария TCP/IP";
                        break;
                    case 10:
                        res = "Восстановление TCP/IP";
                        break;
                    case 11:
                        res = "Неисправность канала";
                        break;
                    case 12:
                        res = "Восстановление канала";
                        break;
                    case 13:
                        res = "Возможное подавление";
                        break;
                    case 14:
                        res = "Прекращение подавления";
                        break;
                    case 15:
                        res = "Нарушение расписания";
                        break;
                    case 16:
                        res = "Прекращение нарушения расписания";
                        break;
                    case 17:
                        res = "Подтверждение: НА ОХРАНЕ";
                        break;
                    case 18:
                        res = "Подтверждение: СНЯТ С ОХРАНЫ";
                        break;
                    case 19:
                        res = "Команда выполнена";
                        break;
                    case 20:
                        res = "Потеря связи с объектом";
                        break;
                    case 21:
                        res = "Восстановление связи с объектом";
                        break;
                    case 22:
                        res = "Тревога проходной зоны";
                        break;
                    case 23:
                        res = "Режим: На тех. обслуживании";
                        break;
                    case 24:
                        res = "Режим: Снят с тех. обслуживания";
                        break;
                    case 25:
                        res = "Нарушение расписания: Не на охране";
                        break;
                    case 26:
                        res = "Нарушение расписания: Не снят с охраны";
                        break;
                    // Case labels in a switch do not need to be in order, so listing 43 to 45
                    // before 29 does not change any result. A new subtype can be added anywhere in
                    // the block as long as its number is not already used, since Java rejects
                    // duplicate case labels.
                    case 43:
                        res = "Подтвержденная тревога";
                        break;
                    case 44:
                        res = "Ложная тревога";
                        break;
                    case 45:
                        res = "Отмена реагирования";
                        break;
                    // For example, EventSubTypeString(2, 29) matches here and returns "Запрос
                    // реагирования", while (2, 28) matches nothing in this block.
                    case 29:
                        res = "Запрос реагирования";
                        break;
                }
            }
            else
            {
                if (nEventType == 3)
                {
                    // Type 3 covers subtypes 0 to 31 without gaps, then 91 to 94. Subtypes 32 to
                    // 90, or any value above 94, return the fallback text.
                    switch (nEventSubType)
                    {
                        case 0:
                            res = "Параметры";
                            break;
                        case 1:
                            res = "Норма";
                            break;
                        case 2:
                            res = "Тревога";
                            break;
                        case 3:
                            res = "Тревога-Внимание";
                            break;
                        case 4:
                            res = "Тревога-Пожар";
                            break;
                        case 5:
                            res = "Тревога-Неисправность пожарного ШС";
                            break;
                        case 6:
                            res = "Неисправность ШС";
                            break;
                        case 7:
                            res = "RS485-Норма";
                            break;
                        case 8:
                            res = "RS485-Авария";
                            break;
                        case 9:
                            res = "АКБ-Норма";
                            break;
                        case 10:
                            res = "АКБ-Авария";
                            break;
                        case 11:
                            res = "220В-Норма";
                            break;
                        case 12:
                            res = "220В-Авария";
                            break;
                        case 13:
                            res = "Режим:НА ОХРАНЕ";
                            break;
                        case 14:
                            res = "Режим:СНЯТ С ОХРАНЫ";
                            break;
                        case 15:
                            res = "Тампер-Норма";
                            break;
                        case 16:
                            res = "Тампер-Авария";
                            break;
                        case 17:
                            res = "Рестарт устройства";
                            break;
                        case 18:
                            res = "Параметры устройства";
                            break;
                        case 19:
                            res = "Сообщение";
                            break;
                        case 20:
                            res = "Тест";
                            break;
                        case 21:
                            res = "Потеря активности";
                            break;
                        case 22:
                            res = "Опоздавшее событие";
                            break;
                        case 23:
                            res = "Выполнено обновление";
                            break;
                        case 24:
                            res = "Восстановление активности";
                            break;
                        case 25:
                            res = "СНЯТ С ОХРАНЫ (под принуждением)";
                            break;
                        case 26:
                            res = "СЛОТ-номер";
                            break;
                        case 27:
                            res = "СЛОТ-авария";
                            break;
                        case 28:
                            res = "Тревога, технол.ШС";
                            break;
                        case 29:
                            res = "Норма, после Внимание";
                            break;
                        case 30:
                            res = "Норма, после Пожар";
                            break;
                        case 31:
                            res = "НА ОХРАНЕ (под принуждением)";
                            break;
                        // These four codes stand apart from the 0 to 31 range. A subtype such as
                        // 50 therefore falls through every case and keeps the fallback.
                        case 91:
                            res = "Тревога - Пожар 1";
                            break;
                        case 92:
                            res = "Тревога - Пожар 2";
                            break;
                        case 93:
                            res = "Норма, после Пожар 1";
                            break;
                        case 94:
                            res = "Норма, после Пожар 2";
                            break;
                    }

                }
                else
                {
                    // Type 4 is the last branch. A type that fails this test leaves every nested
                    // branch without a match, and the method reaches the return with the fallback
                    // unchanged.
                    if (nEventType == 4)
                    {
                        // Type 4 knows only subtypes 0 to 6.
                        switch (nEventSubType)
                        {
                            case 0:
                                res =  "Включение входа";
                                break;
                            case 1:
                                res =  "Выключение входа";
                                break;
                            case 2:
                                res =  "Авария входа";
                                break;
                            case 3:
                                res =  "Значение";
                                break;
                            case 4:
                                res =  "Включение выхода";
                                break;
                            case 5:
                                res =  "Выключение выхода";
                                break;
                            case 6:
                                res =  "Авария выхода";
                                break;
                        }
                    }
                }
            }
        }
        // The single return means every path, matched or not, ends here. A non-null string always
        // comes back, so callers never need to check for null.
        return  res;

    }//EventSubTypeString

    /**
     * Maps a sensor state code to its name by array position. The array is built again on each
     * call, so its contents cannot be changed between calls. Valid codes are 0 to 34, matching the
     * 35 entries. The trailing comma after the last entry is allowed in a Java array initializer
     * and adds no element.
     */
    public static String SensorStateToString(long lNewState)
    {
        // Названия состояний, индекс - код состояния
        String[] vsSensor = new String[]
                {
                        "Не определено",
                        "Снят, короткое замыкание",
                        "Снят, обрыв",
                        "Норма",
                        "Тревога",
                        "Тревога, короткое замыкание",
                        "Тревога, обрыв",
                        "Тревога, готов к постановке",
                        "Снят, готов к постановке",
                        "На охране, норма",
                        "Неисправность пожарного ШС",
                        "Внимание пожарного ШС",
                        "Пожар",
                        "Неисправность ШС",
                        "Задержка постановки",
                        "Снят с охраны",
                        "Норма, технол. ШС",
                        "Тревога, технол. ШС",
                        "Норма, после Внимание",
                        "Норма, после Пожар",
                        "Тревога проходной зоны",
                        "Тревога, тревожная кнопка",
                        "Норма, тревожная кнопка",
                        "Тревога, утечка воды",
                        "Норма, утечка воды",
                        "Тревога, утечка газа",
                        "Норма, утечка газа",
                        "Тихая тревога, короткое замыкание",
                        "Тихая тревога, обрыв",
                        "Тихая тревога",
                        "Пожар 1",
                        "Пожар 2",
                        "Норма, после Пожар 1",
                        "Норма, после Пожар 2",
                        "Тихая тревога, тревожная кнопка",
                };

        // Narrowing from long to int keeps only the low 32 bits, so the range check below sees the
        // truncated value. For example, 4294967299L (2^32 + 3) becomes 3 and returns "Норма". A
        // long holding a negative value within int range, such as -1, stays negative.
        int sensor = (int) lNewState;
        // The lower bound rejects negative codes and the upper bound rejects codes past the last
        // entry. Without this check, indexing would throw ArrayIndexOutOfBoundsException.
        if (sensor >= 0 && sensor < vsSensor.length)
        {
            // For example, a state of 12 returns "Пожар" and a state of 34 returns "Тихая тревога,
            // тревожная кнопка", the last entry. A new state name must be appended at the end of
            // the array, because inserting it earlier would shift every later code to a different
            // label.
            return vsSensor[sensor];
        }
        else
        {
            // Codes such as -1 or 35 land here. Unlike the event method, this fallback does not
            // include the code that was given.
            return "Неизвестное значение";
        }
    }//SensorStateToString

}
