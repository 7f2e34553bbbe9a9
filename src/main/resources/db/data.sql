-- Sample data, loaded into both databases after schema.sql.

-- System parameters of the trainer.
INSERT INTO TMS_MGR_SYSPARAM (SYSPARAMMODULE, SYSPARAMNAME, STARTVALUE) VALUES
    ('model', 'maxdiffval', '20'),       -- most distinct values of a string or code feature
    ('model', 'fcval', '1'),             -- choose features by correlation
    ('model', 'fcmethod', '2'),          -- 2: by correlation with class; else by the largest gap
    ('model', 'minreleval', '0.05'),     -- least correlation with class
    ('model', 'frdval', '1'),            -- filter redundant features
    ('model', 'minrdval', '0.95'),       -- correlation above which a feature is redundant
    ('model', 'riskweight', '2'),        -- weight of a risk transaction
    ('model', 'maxsamplenum', '3000'),   -- most sampled rows
    ('model', 'minsamplenum', '300'),    -- least sampled rows
    ('model', 'sampleRatio', '1:1:1'),   -- risk : no risk : strong authentication passed
    ('model', 'classifier', 'nativebayes'), -- nativebayes, svm, nn or c45
    ('model', 'classifierparam', '');    -- Weka options of the classifier

-- The online scoring server (ENG) whose cache a training refreshes.
INSERT INTO TMS_MGR_SERVER (SERVID, SERVTYPE, IPADDR, PORT) VALUES (1, '1', '127.0.0.1', 18090);

-- T0 groups the transactions, T001 is the model, trained on the data of transaction PAY01 (T00101).
INSERT INTO TMS_COM_TAB (TAB_NAME, TAB_DESC, TAB_TYPE, IS_ENABLE, MODELUSED, TRAINDATE, TXNID) VALUES
    ('T0', '交易', '4', '1', '0', NULL, NULL),
    ('T001', '支付', '4', '1', '1', TO_CHAR(CURRENT_DATE - 30, 'YYYYMMDD')::BIGINT * 1000000, NULL),
    ('T00101', '网上支付', '4', '1', '0', NULL, 'PAY01');

-- Features of the model: a number, a code and a string field, and a statistic.
INSERT INTO TMS_COM_FD (TAB_NAME, FD_NAME, NAME, FD_DESC, TYPE, CODE) VALUES
    ('T001', 'M_AMT', 'amount', '交易金额', 'money', NULL),
    ('T001', 'M_CHANNEL', 'channel', '交易渠道', 'code', 'channel'),
    ('T001', 'M_CITY', 'city', '交易城市', 'string', NULL);
INSERT INTO TMS_COM_STAT (STAT_TXN, STORECOLUMN, DATATYPE, STAT_VALID) VALUES ('T001', 'M_HOUR', 'long', '1');
INSERT INTO CMC_CODE (CATEGORY_ID, CODE_KEY, CODE_VALUE) VALUES
    ('channel', '1', '柜面'), ('channel', '2', '网银'), ('channel', '3', '第三方');

-- 1200 transactions over the 30 days since TRAINDATE, one every 36 minutes. Every tenth is a
-- confirmed risk (mostly large amounts at night through channel 3 from a few cities), two in ten
-- were judged risky but passed strong authentication, the rest are plain (a few large or at night).
INSERT INTO TMS_TXN_DATA (TXNSERIAL, TXNID, TXNTIME, M_AMT, M_HOUR, M_CHANNEL, M_CITY, ISRISK, ISCORRECT, CONFIRMRISK)
SELECT I, 'PAY01',
       (EXTRACT(EPOCH FROM (CURRENT_DATE - 30)::TIMESTAMP) * 1000)::BIGINT + I * 36 * 60000::BIGINT,
       CASE WHEN I % 10 = 0 AND I % 90 <> 0 THEN 3000 + I * 37 % 5000
            WHEN I % 10 IN (1, 2) THEN 800 + I * 41 % 3000
            WHEN I % 23 = 0 THEN 3000 + I % 2000
            ELSE 10 + I * 53 % 990 END,
       CASE WHEN I % 10 = 0 AND I % 70 <> 0 THEN I / 10 % 5
            WHEN I % 10 > 2 AND I % 19 = 0 THEN I % 5
            ELSE 8 + I * 7 % 13 END,
       CASE WHEN I % 10 = 0 THEN CASE WHEN I % 30 = 0 THEN '1' ELSE '3' END
            WHEN I % 10 IN (1, 2) THEN (2 + I / 10 % 2)::VARCHAR ELSE (1 + I / 10 % 2)::VARCHAR END,
       CASE WHEN I % 10 = 0 THEN (ARRAY['XJ', 'HK', 'SH'])[1 + I / 10 % 3]
            ELSE (ARRAY['SH', 'BJ', 'GZ', 'SZ', 'HK'])[1 + I * 3 / 7 % 5] END,
       CASE WHEN I % 10 IN (0, 1, 2) THEN '1' ELSE '0' END,
       CASE I % 10 WHEN 0 THEN '0' WHEN 1 THEN '1' WHEN 2 THEN '1' END,
       CASE I % 10 WHEN 0 THEN '1' WHEN 1 THEN '0' WHEN 2 THEN '0' END
FROM GENERATE_SERIES(0, 1199) AS I;
