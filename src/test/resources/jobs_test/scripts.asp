10,,,,0,Jobs_Sub,Jobs_Sub,n = 6
20,,,,0,Jobs_Sub,Jobs_Sub,return(n*7)
100,,,,0,Jobs_Main,Jobs_Main,acc = 0
110,,,,0,Jobs_Main,Jobs_Main,i = 1
120,,,,0,Jobs_Main,Jobs_Main,while i <= 4
130,,,,0,Jobs_Main,Jobs_Main,acc = acc + i
140,,,,0,Jobs_Main,Jobs_Main,i++
150,,,,0,Jobs_Main,Jobs_Main,endwhile
160,,,,0,Jobs_Main,Jobs_Main,if acc = 10
170,,,,0,Jobs_Main,Jobs_Main,word = touppercase("ten")
180,,,,0,Jobs_Main,Jobs_Main,else
190,,,,0,Jobs_Main,Jobs_Main,word = "other"
200,,,,0,Jobs_Main,Jobs_Main,endif
210,,,,0,Jobs_Main,Jobs_Main,"d = parsedate("01-05-2020","MM-dd-yyyy")"
220,,,,0,Jobs_Main,Jobs_Main,root = sqrt(acc + 6) + round(year(d) / 1000)
230,,,,0,Jobs_Main,Jobs_Main,"opendriver("Jobs_Prices","prices","read")"
240,,,,0,Jobs_Main,Jobs_Main,"sum = driverGetFieldAbsolute("prices","Total",0) + driverGetFieldAbsolute("prices","Quantity",1)"
250,,,,0,Jobs_Main,Jobs_Main,"closedriver("prices")"
260,,,,0,Jobs_Main,Jobs_Main,"sub = execScript("Jobs_Sub",true)"
270,,,,0,Jobs_Main,Jobs_Main,"SetTokenValue("Jobs_Result",word + " " + acc + " " + root + " " + sum + " " + sub)"
300,,,,0,Jobs_Flow,Jobs_Flow,ifCount = 2
310,,,,0,Jobs_Flow,Jobs_Flow,exitCode = 3
320,,,,0,Jobs_Flow,Jobs_Flow,elseWord = "then"
330,,,,0,Jobs_Flow,Jobs_Flow,if ifCount = 2
340,,,,0,Jobs_Flow,Jobs_Flow,else
350,,,,0,Jobs_Flow,Jobs_Flow,elseWord = "else"
360,,,,0,Jobs_Flow,Jobs_Flow,endif
370,,,,0,Jobs_Flow,Jobs_Flow,total = ifCount + _
380,,,,0,exitCode
390,,,,0,Jobs_Flow,Jobs_Flow,"SetTokenValue("Jobs_Flow_Result",elseWord + " " + total)"
90000,,,,0,Jobs_Write_Items,Jobs_Write_Items,"opendriver("Jobs_Items","o","write")"
90010,,,,0,Jobs_Write_Items,Jobs_Write_Items,"r = "count " + drivercount("o") + " " + driverFindRecord("o",0,"City=" + quote("Oslo")) + " " + driverGetField("o","AvgQty",1)"
90020,,,,0,Jobs_Write_Items,Jobs_Write_Items,"AddDriverRecord("o")"
90030,,,,0,Jobs_Write_Items,Jobs_Write_Items,"n = drivercount("o") - 1"
90040,,,,0,Jobs_Write_Items,Jobs_Write_Items,"drivePutField("o","Name",n,"Eve")"
90050,,,,0,Jobs_Write_Items,Jobs_Write_Items,"drivePutField("o","Qty",n,"7")"
90060,,,,0,Jobs_Write_Items,Jobs_Write_Items,"closedriver("o")"
90070,,,,0,Jobs_Write_Items,Jobs_Write_Items,"opendriver("Investing_Fred_Time_Series_ID","s","write")"
90080,,,,0,Jobs_Write_Items,Jobs_Write_Items,"AddDriverRecord("s")"
90090,,,,0,Jobs_Write_Items,Jobs_Write_Items,"drivePutField("s","Series_ID",drivercount("s") - 1,"GDP")"
90100,,,,0,Jobs_Write_Items,Jobs_Write_Items,"r = r + " " + drivercount("s") + " " + driverFindRecord("s",0,"Series_ID=" + quote("GDP"))"
90110,,,,0,Jobs_Write_Items,Jobs_Write_Items,"closedriver("s")"
90120,,,,0,Jobs_Write_Items,Jobs_Write_Items,"SetTokenValue("Jobs_Write_Result",r)"
