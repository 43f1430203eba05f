10,,,,0,Prices,Jobs_Prices,Jobs_Prices,("{packageurl_jobs_test}prices.csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20,,,,0,Note,Jobs_Note,Jobs_Note,{homedir}jobs_note.csv,0,0,,Jobs_Note_Dialog,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
97000,,,,0,Tilde items,Jobs_Tilde,Jobs_Goods,{homedir}jobs_tilde.txt,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,5,,0,0,0,0,0,false,,false
97010,,,,0,Fixed-width items,Jobs_Fixed,Jobs_Fixed,{homedir}jobs_fixed.txt,0,0,,0,0,0,0,0,0,0,,5,0,false,,,,0,,0,0,0,0,0,false,,false
97020,,,,0,New aspect file,Jobs_Aspect,Jobs_Goods,{homedir}jobs_items.dta,0,0,,0,0,0,0,0,0,0,,2,0,false,,,,0,,0,0,0,0,0,false,,false
97030,,,,0,Aspect file buffer,Jobs_Aspect_Buffer,Jobs_Goods,{homedir}jobs_items.dta,0,0,,0,0,0,0,0,0,0,,36,0,false,,,,0,,0,0,0,0,0,false,,false
97040,,,,0,Mashed items,Jobs_Mashup,Jobs_Goods,("JM"),0,0,,0,0,0,0,0,0,0,,27,0,false,,,,0,,0,0,0,0,0,false,,false
90000,,,,0,Items,Jobs_Items,Jobs_Items,{homedir}items.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
97500,,,,0,Goods to export,Jobs_Export,Jobs_Goods,{homedir}jobs_export.dta,0,0,,0,0,0,0,0,0,0,,2,0,false,,,,0,,0,0,0,0,0,false,,false
97510,,,,0,Goods exported to binary,Jobs_Export_Bin,Jobs_Goods,{homedir}jobs_export.bin,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
97520,,,,0,Hosts polled,Jobs_Poll_Data,Jobs_Poll,{homedir}jobs_poll.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
97530,,,,0,Host poll,Jobs_Poll,Jobs_Poll,{homedir}jobs_poll.dta,0,0,,0,0,0,0,0,0,0,,12,0,false,Jobs_Poll_Data,,,0,,0,0,0,0,0,false,,false
97600,,,,0,Read-only items,Jobs_Reader,Jobs_Goods,{homedir}jobs_reader.txt,0,0,,0,0,0,0,0,0,0,,17,0,false,,,,0,,0,0,0,0,0,false,,false
98000,,,,0,Places,Jobs_Places,Jobs_Places,{homedir}jobs_places.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
96000,,,,0,Sums,Jobs_Sums,Jobs_Sums,{homedir}jobs_sums.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
92500,,,,0,Dbase parts,Jobs_Parts_Dbf,Jobs_Parts,{homedir}jobs_parts.dbf,0,0,,0,0,0,0,0,0,0,,3,0,false,,,,0,,0,0,0,0,0,false,,false
92510,,,,0,Binary parts,Jobs_Parts_Bin,Jobs_Parts,{homedir}jobs_parts.bin,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
92520,,,,0,Binary parts buffer,Jobs_Parts_Buffer,Jobs_Parts,{homedir}jobs_parts.bin,0,0,,0,0,0,0,0,0,0,,35,0,false,,,,0,,0,0,0,0,0,false,,false
92530,,,,0,Csv parts,Jobs_Parts_Csv,Jobs_Parts,{homedir}jobs_parts.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
92540,,,,0,Fixed-width parts,Jobs_Parts_Fixed,Jobs_Parts,{homedir}jobs_parts.txt,0,0,,0,0,0,0,0,0,0,,5,0,false,,,,0,,0,0,0,0,0,false,,false
92550,,,,0,Packed csv parts,Jobs_Parts_Pack_Csv,Jobs_Parts,{homedir}jobs_parts_pack.csv,0,0,,0,0,0,0,Code=Name,0,0,,4,0,true,,,,0,,0,0,0,0,0,false,,false
92560,,,,0,Packed binary parts,Jobs_Parts_Pack_Bin,Jobs_Parts,{homedir}jobs_parts_pack.bin,0,0,,0,0,0,0,Code=Name,0,0,,1,0,true,,,,0,,0,0,0,0,0,false,,false
92570,,,,0,Items a month,Jobs_Mashup_Set,Jobs_Goods,("JS"),0,0,,0,0,0,0,0,0,0,,27,0,false,,,,0,,0,0,0,0,0,false,,false
